/*
 * Background thread that fetches the live chat for the repository's chat id through the YouTube
 * Data API client, converts each item to a ChatMessage and replaces the repository's list, then
 * reports 0. Any exception reports 2 and leaves the previous list untouched.
 */
package com.nornezo.chat.data;

import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;

import java.util.ArrayList;
import java.util.Arrays;

final class ChatLoadWorker extends Thread
{
    private ChatRepository repository;
    private ChatLoadListener listener;

    ChatLoadWorker(ChatRepository repository, ChatLoadListener l)
    {
        this.repository = repository;
        listener = l;
    }

    @Override
    public final void run()
    {
        try
        {
            // Requests snippet and authorDetails, the two parts the conversion below reads.
            LiveChatMessageListResponse response = repository.youtube.liveChatMessages()
                    .list(repository.liveChatId, Arrays.asList("snippet", "authorDetails")).execute();
            ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
            for (LiveChatMessage item : response.getItems())
            {
                ChatMessage m = new ChatMessage();
                m.timestamp = item.getSnippet().getPublishedAt();
                m.author = item.getAuthorDetails().getDisplayName();
                m.text = item.getSnippet().getDisplayMessage();
                list.add(m);
            }
            // Assigned only after every item converted, so a failure midway leaves the previous
            // list in place.
            repository.messages = list;
        }
        catch (Exception e)
        {
            new StringBuilder(" *** ex_ChatLoadWorker: ").append(e.getMessage());
            listener.onLoadResult(2);
            return;
        }
        // The listener is called on this worker thread, not on the UI thread.
        listener.onLoadResult(0);
    }
}
