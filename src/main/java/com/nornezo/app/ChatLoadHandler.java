package com.nornezo.app;

import com.nornezo.chat.data.ChatLoadListener;

final class ChatLoadHandler implements ChatLoadListener
{
    final ChatActivity activity;

    ChatLoadHandler(ChatActivity x)    {
        activity = x;
    }

    @Override
    public final void onLoadResult(final int r)
    {
        activity.runOnUiThread(new ChatLoadResultTask(this, r));
    }
}
