/*
 * Process-wide holder, created lazily, of the API client and the ids of the current broadcast and
 * its chat. setBroadcast replaces them and empties the message list, and loadChat refreshes the
 * list on a worker that writes the messages field directly.
 */
package com.nornezo.chat.data;

import com.google.api.services.youtube.YouTube;

import java.util.ArrayList;

/**
 * The live broadcast of the last go-live and its chat messages.
 */
public final class ChatRepository
{
    private static ChatRepository instance;

    YouTube youtube;
    private String broadcastId = "";
    String liveChatId = "";
    private boolean shareDisabled;
    ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

    public static ChatRepository getInstance()
    {
        if (instance == null) instance = new ChatRepository();
        return instance;
    }

    // Keeps the broadcast that go-live created; a private one is not shared
    public final void setBroadcast(YouTube client, String id, String chatId, boolean isPrivate)
    {
        youtube = client;
        broadcastId = id;
        // A null chat id is stored as empty, which isReady reports as not ready.
        liveChatId = chatId == null ? "" : chatId;
        shareDisabled = isPrivate;
        messages = new ArrayList<ChatMessage>();
    }

    public final String getShareUrl()
    {
        // Returns empty until setBroadcast has stored a broadcast id.
        return broadcastId.isEmpty() ? "" : "https://www.youtube.com/watch?v=" + broadcastId;
    }

    public final boolean isShareDisabled() { return shareDisabled; }

    public final boolean isReady() { return !liveChatId.isEmpty(); }

    /**
     * Returns the current list itself; a finished load replaces the field, so a reference taken
     * earlier keeps the old messages.
     */
    public final ArrayList<ChatMessage> getMessages() { return messages; }

    // Fetches the chat on a worker thread; the listener hears 0 or 2
    public final void loadChat(ChatLoadListener listener)
    {
        new ChatLoadWorker(this, listener).start();
    }
}
