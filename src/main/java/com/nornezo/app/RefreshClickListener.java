/*
 * Asks MainActivity to refresh when the bound view is clicked.
 */
package com.nornezo.app;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener
{
    private MainActivity activity;

    RefreshClickListener(MainActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.refresh();
    }
}
