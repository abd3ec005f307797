/*
 * On click, starts an ACTION_VIEW intent for the howto_url string from the account screen, so
 * whichever app handles the link shows the page.
 */
package com.nornezo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import nornezo.live.video.stream.youtube.R;

/**
 * Opens the how-to page for enabling live streaming.
 */
final class AccountHowToListener implements View.OnClickListener
{
    private AccountActivity activity;

    AccountHowToListener(AccountActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.howto_url))));
    }
}
