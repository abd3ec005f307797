/*
 * On click, gets the Broadcaster instance and calls stop, whatever state it is in.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.broadcast.Broadcaster;

/**
 * Stops the shared Engine; the activity passed in is not kept.
 */
final class RecordStopListener implements View.OnClickListener
{
    RecordStopListener(RecordActivity a)
    {
    }

    public final void onClick(View v)
    {
        Broadcaster engine = Broadcaster.getInstance();
        engine.stop();
    }
}
