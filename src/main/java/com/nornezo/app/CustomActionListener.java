/*
 * Click handler that passes its stored CustomActivity to CustomActivity.enterStreamKey, starting
 * stream-key entry on tap.
 */
package com.nornezo.app;

import android.view.View;

final class CustomActionListener implements View.OnClickListener
{
    private CustomActivity activity;

    CustomActionListener(CustomActivity a)
    {
        activity = a;
    }

    @Override
    public final void onClick(View view)
    {
        CustomActivity.enterStreamKey(activity);
    }
}
