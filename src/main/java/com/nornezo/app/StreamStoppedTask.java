package com.nornezo.app;

/**
 * Refreshes the stats display; it is triggered by onStreamStats.
 */
final class StreamStoppedTask implements Runnable
{
    private StreamStateListener owner;

    StreamStoppedTask(StreamStateListener ssl)
    {
        owner = ssl;
    }

    public final void run()
    {
        owner.activity.refreshStats();
    }
}
