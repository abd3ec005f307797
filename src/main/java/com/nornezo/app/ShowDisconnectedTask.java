/*
 * Alerts the user on the RecordActivity reached through the owning StreamStateListener, which
 * posts this task to the UI thread.
 */
package com.nornezo.app;

import com.nornezo.App;

final class ShowDisconnectedTask implements Runnable
{
    private StreamStateListener owner;

    ShowDisconnectedTask(StreamStateListener ssl)
    {
        owner = ssl;
    }

    public final void run()
    {
        App.showAlert(owner.activity, "Error!", "Session was disconnected!");
    }
}
