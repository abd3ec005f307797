package com.nornezo.app;

import android.view.View;

final class BuyPurchaseListener implements View.OnClickListener
{
    private BuyActivity o;

    BuyPurchaseListener(BuyActivity x)
    {
        o = x;
    }

    @Override
    public final void onClick(View view)
    {
        BuyActivity.startPurchase(o);
    }
}
