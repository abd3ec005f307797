/*
 * On click, starts an ACTION_VIEW intent for the custom_howto_url string from the custom channel
 * screen, so an external app shows it.
 */
package com.nornezo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import nornezo.live.video.stream.youtube.R;

/**
 * Opens the how-to page for streaming with a stream key.
 */
final class CustomHowToListener implements View.OnClickListener
{
    private CustomActivity activity;

    CustomHowToListener(CustomActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.custom_howto_url))));
    }
}
