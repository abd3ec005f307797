package com.nornezo.app;

import android.view.View;

import com.nornezo.App;
import com.nornezo.Util;
import com.nornezo.chat.data.ChatRepository;

final class ChatLoadResultTask implements Runnable
{
    private ChatLoadHandler o;
    private int r; // result

    ChatLoadResultTask(ChatLoadHandler x, final int r)
    {
        o       = x;
        this.r = r;
    }

    @Override
    public final void run()
    {
        Util.hideProgress();
        if (r == 2)
        {
            App.showMessage(o.activity, "Error", "Cannot fetch the comments.");
        }
        else
            if (ChatRepository.getInstance().getMessages().size() == 0)
            {
                o.activity.chatList.setVisibility(View.GONE);
                o.activity.noMessageText.setVisibility(View.VISIBLE);
            }
            else
            {
                o.activity.chatList.setVisibility(View.VISIBLE);
                o.activity.noMessageText.setVisibility(View.GONE);
                ChatActivity.showMessages(o.activity);
            }
    }
}
