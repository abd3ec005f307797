/*
 * On click, closes MainActivity's side panel through its PanelManager.
 */
package com.nornezo.app;

import android.view.View;

/**
 * Closes the side panel; the item list stays in place until the next open rebuilds it.
 */
final class MenuCloseListener implements View.OnClickListener
{
    private MainActivity activity;

    MenuCloseListener(MainActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.panelManager.close();
    }
}
