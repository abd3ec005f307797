package com.nornezo.app;

import android.view.View;

/**
 * Starts the go-live flow through MainActivity.startGoLive.
 */
final class OptionsClickListener implements View.OnClickListener
{
    private MainActivity activity;

    OptionsClickListener(MainActivity a)
    {
        activity = a;
    }

    public final void onClick(View view)
    {
        activity.startGoLive();
    }
}
