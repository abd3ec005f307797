/*
 * Runs once per tick on MainActivity's handler, rescheduling itself 999 ms ahead and then calling
 * markInitialized each time.
 */
package com.nornezo.app;

final class PeriodicUpdater implements Runnable
{
    private MainActivity activity;

    PeriodicUpdater(MainActivity a)
    {
        activity = a;
    }

    public final void run()
    {
        // Rescheduling comes first, so the next run is already queued when markInitialized runs.
        activity.handler.postDelayed(this, 999L);
        activity.markInitialized();
    }
}
