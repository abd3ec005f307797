/*
 * On click, resolves the site_url string and starts an ACTION_VIEW intent for it from the about
 * screen, so whichever app handles that link opens it.
 */
package com.nornezo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import nornezo.live.video.stream.youtube.R;

/**
 * Opens the app's web site.
 */
final class AboutVisitListener implements View.OnClickListener
{
    private AboutActivity activity;

    AboutVisitListener(AboutActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.site_url))));
    }
}
