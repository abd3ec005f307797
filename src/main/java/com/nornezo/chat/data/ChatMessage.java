/*
 * Plain holder the chat load worker fills, one per fetched live chat item.
 */
package com.nornezo.chat.data;

import com.google.api.client.util.DateTime;

/**
 * One live chat message: when it was published, the author's display name and its text.
 */
public final class ChatMessage
{
    public DateTime timestamp;
    public String author;
    public String text;
}
