/*
 * Finishes the SettingsActivity when the bound close control is clicked.
 */
package com.nornezo.app;

import android.view.View;

final class CloseClickListener implements View.OnClickListener
{
    private SettingsActivity activity;

    CloseClickListener(SettingsActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.finish();
    }
}
