/*
 * On click, calls MainActivity.startGoLive, which shows progress and fetches a stream URL.
 */
package com.nornezo.app;

import android.view.View;

/**
 * Starts the go-live flow through MainActivity.startGoLive.
 */
final class GoliveClickListener implements View.OnClickListener
{
    private MainActivity activity;

    GoliveClickListener(MainActivity a)
    {
        activity = a;
    }

    public final void onClick(View view)
    {
        activity.startGoLive();
    }
}
