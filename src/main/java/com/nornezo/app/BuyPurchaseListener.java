/*
 * Click handler that starts a purchase by passing its stored BuyActivity to
 * BuyActivity.startPurchase.
 */
package com.nornezo.app;

import android.view.View;

final class BuyPurchaseListener implements View.OnClickListener
{
    private BuyActivity activity;

    BuyPurchaseListener(BuyActivity a)
    {
        activity = a;
    }

    @Override
    public final void onClick(View view)
    {
        BuyActivity.startPurchase(activity);
    }
}
