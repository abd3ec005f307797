package com.nornezo.app;

import android.view.View;

final class BuyCloseListener implements View.OnClickListener
{
    private BuyActivity o;

    BuyCloseListener(BuyActivity x)
    {
        o = x;
    }

    @Override
    public final void onClick(View view)
    {
        o.finish();
    }
}
