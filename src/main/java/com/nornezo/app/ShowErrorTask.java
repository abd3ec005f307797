/*
 * Reports a stream error on the RecordActivity of its StreamStateListener: the UI refreshes first,
 * then the error text appears in a message titled "Error".
 */
package com.nornezo.app;

import com.nornezo.App;

final class ShowErrorTask implements Runnable
{
    private StreamStateListener owner;
    private String message;

    ShowErrorTask(StreamStateListener ssl, String message)
    {
        owner = ssl;
        this.message = message;
    }

    public final void run()
    {
        owner.activity.refreshUi();

        App.showMessage(owner.activity, "Error", message);
    }
}
