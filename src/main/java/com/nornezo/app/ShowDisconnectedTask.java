package com.nornezo.app;

import com.nornezo.App;

/**
 * Shows a fixed alert that the session was disconnected.
 */
final class ShowDisconnectedTask implements Runnable
{
    private StreamStateListener owner;

    ShowDisconnectedTask(StreamStateListener ssl)
    {
        owner = ssl;
    }

    public final void run()
    {
        String title = "Error!";
        String text = "Session was disconnected!";
        App.showAlert(owner.activity, title, text);
    }
}
