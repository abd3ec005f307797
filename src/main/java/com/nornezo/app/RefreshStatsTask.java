/*
 * A Runnable that calls refreshStats on the RecordActivity held by its StreamStateListener owner.
 */
package com.nornezo.app;

/**
 * Refreshes the stats display; it is triggered by onStats.
 */
final class RefreshStatsTask implements Runnable
{
    private StreamStateListener owner;

    RefreshStatsTask(StreamStateListener ssl)
    {
        owner = ssl;
    }

    public final void run()
    {
        owner.activity.refreshStats();
    }
}
