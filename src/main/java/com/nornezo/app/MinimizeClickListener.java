/*
 * Sends the recording screen's whole task to the background on click. Passing true lets
 * moveTaskToBack act even when RecordActivity is not the task's root, and the activity is not
 * finished.
 */
package com.nornezo.app;

import android.view.View;

final class MinimizeClickListener implements View.OnClickListener
{
    private RecordActivity activity;

    MinimizeClickListener(RecordActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.moveTaskToBack(true);
    }
}
