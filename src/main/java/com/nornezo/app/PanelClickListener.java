/*
 * Closes RecordActivity's open panel through its panel manager when the bound view is clicked.
 */
package com.nornezo.app;

import android.view.View;

final class PanelClickListener implements View.OnClickListener
{
    private RecordActivity activity;

    PanelClickListener(RecordActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.panelManager.close();
    }
}
