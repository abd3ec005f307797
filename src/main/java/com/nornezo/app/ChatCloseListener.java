package com.nornezo.app;

import android.view.View;

final class ChatCloseListener implements View.OnClickListener
{
    private ChatActivity o;

    ChatCloseListener(ChatActivity x)
    {
        o = x;
    }

    @Override
    public final void onClick(View view)
    {
        o.finish();
    }
}
