package com.nornezo.app;

/**
 * Refreshes the record screen UI; it is triggered by onStreamStopped.
 */
final class StreamStartedTask implements Runnable
{
    private StreamStateListener owner;

    StreamStartedTask(StreamStateListener ssl)
    {
        owner = ssl;
    }

    public final void run()
    {
        owner.activity.refreshUi();
    }
}
