package com.nornezo.app;

/**
 * Bridges stream events onto the UI thread, one Runnable per event.
 */
final class StreamStateListener implements StreamEventListener
{
    final RecordActivity activity;

    StreamStateListener(RecordActivity a)
    {
        activity = a;
    }

    @Override
    public void onDisconnected()
    {
        // A disconnect shows the "Session was disconnected!" alert.
        activity.runOnUiThread(new ShowDisconnectedTask(this));
    }

    @Override
    public void onStreamError(String message)
    {
        activity.runOnUiThread(new ShowErrorTask(this, message));
    }

    @Override
    public void onStateChanged()
    {
        // A state change runs RefreshUiTask, which refreshes the UI.
        activity.runOnUiThread(new RefreshUiTask(this));
    }

    @Override
    public void onStats()
    {
        // A stats event runs RefreshStatsTask, which refreshes the stats display.
        activity.runOnUiThread(new RefreshStatsTask(this));
    }
}
