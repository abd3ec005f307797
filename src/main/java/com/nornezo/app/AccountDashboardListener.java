/*
 * On click, starts an ACTION_VIEW intent for the dashboard_url string from the account screen, so
 * an external app such as a browser opens the page.
 */
package com.nornezo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import nornezo.live.video.stream.youtube.R;

/**
 * Opens the live streaming dashboard.
 */
final class AccountDashboardListener implements View.OnClickListener
{
    private AccountActivity activity;

    AccountDashboardListener(AccountActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.dashboard_url))));
    }
}
