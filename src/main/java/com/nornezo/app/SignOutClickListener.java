/*
 * Signs out on click by setting the YouTube account to an empty string, then refreshes
 * MainActivity's account display.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.core.youtube.YoutubeAccount;

final class SignOutClickListener implements View.OnClickListener
{
    private MainActivity activity;

    SignOutClickListener(MainActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        YoutubeAccount.getInstance().setAccount("");
        activity.refreshAccountState();
    }
}
