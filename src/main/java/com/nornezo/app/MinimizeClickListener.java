package com.nornezo.app;

import android.view.View;

/**
 * Sends the whole task to the background; the activity keeps running.
 */
final class MinimizeClickListener implements View.OnClickListener
{
    private RecordActivity activity;

    private MinimizeClickListener(RecordActivity a)
    {
        activity = a;
    }

    MinimizeClickListener(RecordActivity a, byte unused)
    {
        this(a);
    }

    public final void onClick(View v)
    {
        activity.moveTaskToBack(true);
    }
}
