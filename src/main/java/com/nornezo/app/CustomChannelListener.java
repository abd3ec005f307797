/*
 * On click, asks MainActivity to open the custom channel screen through showCustomChannel.
 */
package com.nornezo.app;

import android.view.View;

/**
 * Opens the custom channel screen.
 */
final class CustomChannelListener implements View.OnClickListener
{
    private MainActivity activity;

    CustomChannelListener(MainActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.showCustomChannel();
    }
}
