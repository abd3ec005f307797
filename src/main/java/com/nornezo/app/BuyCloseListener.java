/*
 * Click handler that finishes the BuyActivity it was created with, closing that screen.
 */
package com.nornezo.app;

import android.view.View;

final class BuyCloseListener implements View.OnClickListener
{
    private BuyActivity activity;

    BuyCloseListener(BuyActivity a)
    {
        activity = a;
    }

    @Override
    public final void onClick(View view)
    {
        activity.finish();
    }
}
