package com.nornezo.app;

import android.view.View;

final class CustomCloseListener implements View.OnClickListener
{
    private CustomActivity o;

    CustomCloseListener(CustomActivity x)
    {
        o = x;
    }

    @Override
    public final void onClick(View view)
    {
        o.finish();
    }
}
