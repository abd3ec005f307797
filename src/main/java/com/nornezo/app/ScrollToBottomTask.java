/*
 * Scrolls the chat list to its last row by selecting adapter count minus one; with an empty
 * adapter that index is -1.
 */
package com.nornezo.app;

final class ScrollToBottomTask implements Runnable
{
    private ChatActivity activity;

    ScrollToBottomTask(ChatActivity a)
    {
        activity = a;
    }


    @Override
    public final void run()
    {
        activity.chatList.setSelection(activity.adapter.getCount() - 1);
    }
}
