/*
 * Runs on the UI thread after a chat load: it hides the progress indicator, shows an error dialog
 * when the result is 2, and for any other result shows either the message list or the empty-state
 * text, depending on whether the repository holds any messages.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.App;
import com.nornezo.Util;
import com.nornezo.chat.data.ChatRepository;

final class ChatLoadResultTask implements Runnable
{
    private ChatLoadHandler owner;
    private int result;

    ChatLoadResultTask(ChatLoadHandler handler, final int result)
    {
        owner = handler;
        this.result = result;
    }

    @Override
    public final void run()
    {
        // Progress is hidden first, on every path including the error path.
        Util.hideProgress();
        if (result == 2)
        {
            App.showMessage(owner.activity, "Error", "Cannot fetch the comments.");
        }
        else
            if (ChatRepository.getInstance().getMessages().size() == 0)
            {
                owner.activity.chatList.setVisibility(View.GONE);
                owner.activity.noMessageText.setVisibility(View.VISIBLE);
            }
            else
            {
                owner.activity.chatList.setVisibility(View.VISIBLE);
                owner.activity.noMessageText.setVisibility(View.GONE);
                ChatActivity.showMessages(owner.activity);
            }
    }
}
