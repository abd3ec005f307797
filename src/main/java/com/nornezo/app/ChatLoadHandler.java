/*
 * Receives chat load results and forwards each result code to the activity's UI thread inside a
 * ChatLoadResultTask, since that task changes views.
 */
package com.nornezo.app;

import com.nornezo.chat.data.ChatLoadListener;

final class ChatLoadHandler implements ChatLoadListener
{
    final ChatActivity activity;

    ChatLoadHandler(ChatActivity a)    {
        activity = a;
    }

    @Override
    public final void onLoadResult(final int result)
    {
        activity.runOnUiThread(new ChatLoadResultTask(this, result));
    }
}
