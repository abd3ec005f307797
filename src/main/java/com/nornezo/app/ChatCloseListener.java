/*
 * Click handler that finishes the ChatActivity it holds, closing the chat screen when the view is
 * tapped.
 */
package com.nornezo.app;

import android.view.View;

final class ChatCloseListener implements View.OnClickListener
{
    private ChatActivity activity;

    ChatCloseListener(ChatActivity a)
    {
        activity = a;
    }

    @Override
    public final void onClick(View view)
    {
        activity.finish();
    }
}
