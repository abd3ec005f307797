/*
 * Clears the stored YouTube account data through the static YoutubeAccount.clear, then refreshes
 * MainActivity's account display.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.core.youtube.YoutubeAccount;

final class ResetClickListener implements View.OnClickListener
{
    private MainActivity activity;

    ResetClickListener(MainActivity a)
    {
        activity = a;
    }

    public final void onClick(View view)
    {
        YoutubeAccount.getInstance();
        YoutubeAccount.clear();
        // The refresh runs after the clear, so the display shows the emptied state.
        activity.refreshAccountState();
    }
}
