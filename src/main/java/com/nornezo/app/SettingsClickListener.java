/*
 * Click handler that forwards every click, whatever the view, to showSettings on the MainActivity
 * it was built with.
 */
package com.nornezo.app;

import android.view.View;

/**
 * Opens the settings screen through MainActivity.showSettings.
 */
final class SettingsClickListener implements View.OnClickListener
{
    private MainActivity activity;

    SettingsClickListener(MainActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.showSettings();
    }
}
