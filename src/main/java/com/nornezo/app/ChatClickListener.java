/*
 * Opens ChatActivity from the recording screen on click, starting it without asking for a result.
 */
package com.nornezo.app;

import android.content.Intent;
import android.view.View;

final class ChatClickListener implements View.OnClickListener
{
    private RecordActivity activity;

    ChatClickListener(RecordActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        Intent intent = new Intent(activity, ChatActivity.class);
        activity.startActivity(intent);
    }
}
