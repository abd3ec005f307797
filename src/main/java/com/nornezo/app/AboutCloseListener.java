/*
 * Keeps the about screen and finishes it on click, which returns to the screen beneath it.
 */
package com.nornezo.app;

import android.view.View;

/**
 * Closes the about screen.
 */
final class AboutCloseListener implements View.OnClickListener
{
    private AboutActivity activity;

    AboutCloseListener(AboutActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.finish();
    }
}
