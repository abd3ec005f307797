/*
 * Counts elapsed seconds for RecordActivity: each run adds one to elapsedSeconds and reposts
 * itself on the activity's handler.
 */
package com.nornezo.app;

final class ElapsedTimeTicker implements Runnable
{
    private RecordActivity activity;

    ElapsedTimeTicker(RecordActivity a)
    {
        activity = a;
    }

    public final void run()
    {
        activity.elapsedSeconds++;

        // Reposting with a 999 ms delay keeps the tick going until this runnable is removed from
        // that handler.
        activity.handler.postDelayed(this, 999L);
    }
}
