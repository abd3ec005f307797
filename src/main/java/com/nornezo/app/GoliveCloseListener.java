/*
 * Keeps the go-live screen and finishes it on click, which returns to the screen beneath.
 */
package com.nornezo.app;

import android.view.View;

/**
 * Closes the go-live screen.
 */
final class GoliveCloseListener implements View.OnClickListener
{
    private GoliveActivity activity;

    GoliveCloseListener(GoliveActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.finish();
    }
}
