package com.nornezo.app;

import android.view.View;

final class CustomActionListener implements View.OnClickListener
{
    private CustomActivity o;

    CustomActionListener(CustomActivity x)
    {
        o = x;
    }

    @Override
    public final void onClick(View view)
    {
        CustomActivity.enterStreamKey(o);
    }
}
