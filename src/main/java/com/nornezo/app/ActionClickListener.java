package com.nornezo.app;

import android.view.View;

/**
 * Opens the settings screen through MainActivity.showSettings.
 */
final class ActionClickListener implements View.OnClickListener
{
    private MainActivity activity;

    ActionClickListener(MainActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.showSettings();
    }
}
