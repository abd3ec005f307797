/*
 * Shows chat messages in a list. onResume checks connectivity, throttles fetches to one per five
 * seconds through a static timestamp, and when ChatRepository reports ready shows progress and
 * asks it to load with a ChatLoadHandler. showMessages then copies the repository's messages into
 * a new adapter and posts a scroll to the bottom.
 */
package com.nornezo.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornezo.Util;
import com.nornezo.chat.data.ChatMessage;
import com.nornezo.chat.data.ChatRepository;
import com.nornezo.widgets.BaseActivity;
import com.nornezo.widgets.OkDialogFragment;

import java.util.ArrayList;

import nornezo.live.video.stream.youtube.R;

public class ChatActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    TextView noMessageText;
    ListView chatList;
    ChatAdapter adapter;
    /**
     * Static, so reopening the screen within five seconds of the last fetch skips refetching even
     * in a new activity instance.
     */
    private static long lastFetchTime;
    ArrayList<ChatMessage> messages = new ArrayList<>();

    // Copies the fetched messages and shows them in the list
    static void showMessages(ChatActivity activity) {
        // Only timestamp, author and text are copied into fresh ChatMessage objects, so the
        // adapter's list shares no objects with the repository.
        activity.messages = new ArrayList<>();
        for (ChatMessage source : ChatRepository.getInstance().getMessages()) {
            ChatMessage copy = new ChatMessage();
            copy.timestamp = source.timestamp;
            copy.author = source.author;
            copy.text = source.text;
            activity.messages.add(copy);
        }
        activity.adapter = new ChatAdapter(activity, activity, R.layout.chat_row, activity.messages);
        activity.chatList.setAdapter(activity.adapter);
        activity.chatList.post(new ScrollToBottomTask(activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.comment_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new ChatCloseListener(this));

        noMessageText = (TextView) findViewById(R.id.chat_no_message_text);
        chatList = (ListView)findViewById(R.id.chat_view);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!Util.isOnline(this)){
            OkDialogFragment.show(this, "Error", "You are offline!");
            return;
        }

        // Example: a resume 3000 ms after the last fetch returns here; one 6000 ms later goes on
        // to fetch.
        if(System.currentTimeMillis() - lastFetchTime < 5000){
            return;
        }

        // The time is recorded before the ready check, so a resume while the repository is not
        // ready still starts a new five-second wait.
        lastFetchTime = System.currentTimeMillis();

        // fetch chat messages
        if(ChatRepository.getInstance().isReady()) {
            Util.showProgress(this, "Fetching chat messages");
            ChatRepository.getInstance().loadChat(new ChatLoadHandler(this));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
