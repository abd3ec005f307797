package com.nornezo.app;

import android.view.View;

import com.nornezo.App;

/**
 * Fades the rate-us button, then opens the app's store page.
 */
final class GoliveAnimateListener implements View.OnClickListener
{
    private GoliveActivity activity;

    GoliveAnimateListener(GoliveActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        v.startAnimation(activity.clickAnimation);
        App.rateApp(activity);
    }
}
