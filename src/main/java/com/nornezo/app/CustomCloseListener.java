/*
 * Click handler that finishes the CustomActivity it was built with, closing that screen on tap.
 */
package com.nornezo.app;

import android.view.View;

final class CustomCloseListener implements View.OnClickListener
{
    private CustomActivity activity;

    CustomCloseListener(CustomActivity a)
    {
        activity = a;
    }

    @Override
    public final void onClick(View view)
    {
        activity.finish();
    }
}
