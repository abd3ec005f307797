/*
 * Binds ChatMessage objects to chat rows, each showing the author, the text and the message time
 * as a 24-hour clock in the device's default time zone. The adapter keeps the list it is given,
 * and getItem and getView read that same list by position, so changes to it appear when the list
 * view next asks for rows.
 */
package com.nornezo.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nornezo.chat.data.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nornezo.live.video.stream.youtube.R;

public final class ChatAdapter extends ArrayAdapter
{
    private List<ChatMessage> messages;
    private Context           context;
    private int               layoutId;
    private LayoutInflater    inflater;

    public ChatAdapter(ChatActivity a, Context context, int layoutId, List messages)
    {
        super(context, R.layout.chat_row, messages);

        this.context      = context;
        this.layoutId     = R.layout.chat_row;
        this.messages     = messages;
        inflater          = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final Object getItem(int i)     {        return  messages.get(i);    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        // A recycled row is reused when the list supplies one; only a null convertView inflates a
        // new chat_row, with no parent attached.
        if (v == null)
        {
            v = inflater.inflate(layoutId, null);
        }
        ChatMessage chatMessage = messages.get(position);
        final TextView _chatTime   = (TextView) v.findViewById(R.id.chat_row_time);
        // Time formatting sits in its own try, so a timestamp that is missing or fails to convert
        // leaves the time text untouched while name and text below are still filled.
        try
        {
            // The timestamp value is read as epoch milliseconds; for example 3723000 formats as
            // 01:02:03 when the default zone is UTC.
            final Date date        = new Date(chatMessage.timestamp.getValue());
            final TimeZone tz      = TimeZone.getDefault();
            if (date != null)
            {
                // The pattern shows hours, minutes and seconds only, so messages from different
                // days show just their time of day.
                final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                sdf.setTimeZone(tz);
                _chatTime.setText(sdf.format(date));
            }
        }
        catch (Exception e)
        {
            new StringBuilder("ChatAdapter_getView: ").append(e.getMessage());
        }
            ((TextView) v.findViewById(R.id.chat_row_name)).setText(chatMessage.author);
            ((TextView) v.findViewById(R.id.chat_row_text)).setText(chatMessage.text);

        return v;
    }
}
