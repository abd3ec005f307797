/*
 * On click, starts an ACTION_VIEW intent for the dashboard_url string from the custom channel
 * screen, for the user to copy the stream key.
 */
package com.nornezo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import nornezo.live.video.stream.youtube.R;

/**
 * Opens the live streaming dashboard, where the stream key is shown.
 */
final class CustomDashboardListener implements View.OnClickListener
{
    private CustomActivity activity;

    CustomDashboardListener(CustomActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.dashboard_url))));
    }
}
