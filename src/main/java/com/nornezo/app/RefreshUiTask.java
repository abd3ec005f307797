/*
 * Runnable that, when run, calls refreshUi on the activity held by the StreamStateListener it was
 * built with.
 */
package com.nornezo.app;

/**
 * Refreshes the record screen UI; it is triggered by onStateChanged.
 */
final class RefreshUiTask implements Runnable
{
    private StreamStateListener owner;

    RefreshUiTask(StreamStateListener ssl)
    {
        owner = ssl;
    }

    public final void run()
    {
        owner.activity.refreshUi();
    }
}
