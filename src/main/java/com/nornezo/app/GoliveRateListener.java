/*
 * Plays the screen's clickAnimation on the tapped view and opens the store through App.rateApp.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.App;

/**
 * Fades the rate-us button, then opens the app's store page.
 */
final class GoliveRateListener implements View.OnClickListener
{
    private GoliveActivity activity;

    GoliveRateListener(GoliveActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        // The store opens right away and does not wait for the animation to end.
        v.startAnimation(activity.clickAnimation);
        App.rateApp(activity);
    }
}
