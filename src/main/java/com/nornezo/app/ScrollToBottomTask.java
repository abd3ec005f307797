package com.nornezo.app;

final class ScrollToBottomTask implements Runnable
{
    private ChatActivity o;

    ScrollToBottomTask(ChatActivity x)
    {
        o = x;
    }


    @Override
    public final void run()
    {
        o.chatList.setSelection(o.adapter.getCount() - 1);
    }
}
