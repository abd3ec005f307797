/*
 * Robolectric tests of the YouTube go-live flow and live chat, run against a YoutubeServer on a
 * free local port whose new streams ingest at Host.ingestUrl(). setUp registers a Google account
 * holding "token-me" under SCOPE, names it the YouTube account, and adds "token-me" to the server
 * as "My Channel", so the app's requests are accepted as that channel. goLive and clickGoLive
 * build the main screen, press go-live, and return the screen it started, or null when only a
 * dialog appeared. The tests then change the token, the server or the network and check which
 * screen or message results.
 */
package com.nornezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.Host;
import com.nornezo.HostMedia;
import com.nornezo.broadcast.Broadcaster;
import com.nornezo.core.youtube.YoutubeAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nornezo.live.video.stream.youtube.R;
import standin.youtube.YoutubeServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMedia.Codec.class, HostMedia.Egl.class, HostMedia.Gles.class})
public class YoutubeTest {
    // The token type under which setUp and goLiveOutcomes store "token-me"; only a lookup of this
    // same type gets the token back.
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/youtube";
    private YoutubeServer server;
    private Account account = new Account("me@example.com", "com.google");
    private AccountManager accounts;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.addCameras();
        HostMedia.install();
        // Port 0 lets the system pick a free port, and rootUrl() reads the real one back; every
        // stream the server creates gets Host.ingestUrl() as its ingestion address.
        server = new YoutubeServer(0, Host.ingestUrl());
        server.addChannel("token-me", "My Channel");
        App.setPref("youtube_root_url", server.rootUrl());
        accounts = AccountManager.get(App.context);
        shadowOf(accounts).addAccount(account);
        // The token must be the one given to addChannel above; the server answers any other token
        // with 401 authError.
        accounts.setAuthToken(account, SCOPE, "token-me");
        YoutubeAccount.getInstance().setAccount(account.name);
    }

    @After
    public void tearDown() {
        // Stopping the server releases its port, and the Broadcaster singleton outlives each test,
        // so it is detached here before the next test starts.
        server.stop();
        Broadcaster.getInstance().detach();
    }

    // The go-live button of the main screen, until a screen is started or a message shown
    private ShadowActivity.IntentForResult goLive() throws Exception {
        // A fresh MainActivity is built on every call and kept in main, which clickGoLive and the
        // dialog checks then use.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return clickGoLive();
    }

    private ShadowActivity.IntentForResult clickGoLive() throws Exception {
        main.findViewById(R.id.main_golive_button).performClick();
        // The go-live result can come on another thread, so this polls until either a screen was
        // started or a dialog shows. The peek leaves the started screen queued, and the next line
        // takes it off, giving null when only a dialog appeared.
        assertTrue(Host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null || Host.dialogText(main) != null, 10));
        return shadowOf(main).getNextStartedActivityForResult();
    }

    // Go live, the go-live screen with its share link, the record screen streams to the ingest
    @Test
    public void goLiveStreamsToIngest() throws Exception {
        ShadowActivity.IntentForResult started = goLive();
        assertEquals(GoliveActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(App.accountVerified);
        // The server answers with streamName "key-" plus the first eight characters of a UUID, and
        // the app joins it to the ingestion address, giving Host.ingestUrl() + "/key-" and those
        // eight characters.
        String url = YoutubeAccount.getInstance().getStreamUrls().get(0);
        assertTrue(url, url.startsWith(Host.ingestUrl() + "/key-"));

        GoliveActivity golive = Robolectric.buildActivity(GoliveActivity.class, started.intent).setup().get();
        assertEquals(View.VISIBLE, golive.findViewById(R.id.watch_share_url).getVisibility());
        golive.findViewById(R.id.watch_share_url).performClick();
        // The started intent carries the real share intent in its EXTRA_INTENT extra, as a chooser
        // does; the watch link is read from that inner intent.
        android.content.Intent share = shadowOf(golive).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(android.content.Intent.EXTRA_TEXT).startsWith("https://www.youtube.com/watch?v="));

        golive.findViewById(R.id.golive_button).performClick();
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, shadowOf(golive).getNextStartedActivityForResult().intent).setup().get();
        Host.runServices();
        record.findViewById(R.id.record_start).performClick();
        assertTrue(Host.waitFor(() -> Broadcaster.getInstance().isStreaming(), 10));
        // One second of streaming comes before the recording is checked; the recording name is the
        // part of the URL after the last '/', for example "key-" and eight characters.
        Thread.sleep(1000);
        Host.recording(url.substring(url.lastIndexOf('/') + 1));
    }

    // Consent intent, channel not enabled, and a failing server
    @Test
    public void goLiveOutcomes() throws Exception {
        // With the token dropped and an authenticator added, getting a token needs the user's
        // consent, so go-live starts the consent screen with request code 54323 instead of going
        // live.
        accounts.invalidateAuthToken(account.type, "token-me");
        shadowOf(accounts).addAuthenticator(account.type);
        assertEquals(54323, goLive().requestCode);

        accounts.setAuthToken(account, SCOPE, "token-me");
        // The token is back, but the server now answers 403 liveStreamingNotEnabled. The app then
        // opens AccountActivity with request code 11 and sets App.verificationPending.
        server.disableLiveStreaming("token-me");
        ShadowActivity.IntentForResult help = goLive();
        assertEquals(11, help.requestCode);
        assertEquals(AccountActivity.class.getName(), help.intent.getComponent().getClassName());
        assertTrue(App.verificationPending);

        // While verification is pending, a newly built main screen shows the verification message
        // on its own, before any click; it is dismissed so the next check sees only the new
        // dialog.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.dialogText(main).startsWith("YouTube requires your account to be verified"));
        Host.dismissDialog(main);
        // With the server gone, the request fails. No screen is started, so clickGoLive returns
        // null and only the error dialog remains.
        server.stop();
        assertNull(clickGoLive());
        assertEquals("Error fetching stream url", Host.dialogText(main));
    }

    private void post(String token, String text) throws Exception {
        // The message's author on the server is the channel named for this token, which is how the
        // test makes "Ann" and "My Channel" appear as different authors.
        HttpURLConnection c = (HttpURLConnection) new URL(server.rootUrl() + "youtube/v3/liveChat/messages?part=snippet").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        // The server names a chat "chat-" plus its broadcast id, and the share URL ends in "v="
        // plus that same id. Stripping everything up to "v=" therefore rebuilds the chat id of the
        // broadcast that goLive created.
        String chatId = "chat-" + com.nornezo.chat.data.ChatRepository.getInstance().getShareUrl().replaceAll(".*v=", "");
        c.getOutputStream().write(("{\"snippet\":{\"liveChatId\":\"" + chatId + "\",\"type\":\"textMessageEvent\","
                + "\"textMessageDetails\":{\"messageText\":\"" + text + "\"}}}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    private ChatActivity openChat() throws Exception {
        // lastFetchTime is static, so it outlives each ChatActivity; resetting it to 0 by
        // reflection gives every openChat the same starting state, whatever earlier calls did.
        java.lang.reflect.Field last = ChatActivity.class.getDeclaredField("lastFetchTime");
        last.setAccessible(true);
        last.set(null, 0L);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The condition is never true, so this just waits out the whole timeout of 1, giving the
        // chat's fetch time to finish.
        Host.waitFor(() -> false, 1);
        return chat;
    }

    // The live chat lists time, author and text; none; offline; a failing server
    @Test
    public void liveChat() throws Exception {
        goLive();
        ChatActivity chat = openChat();
        // The broadcast from goLive starts with an empty chat, so the no-message text is shown.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_no_message_text).getVisibility());

        server.addChannel("token-ann", "Ann");
        // Ann posts first, so her message is row 0 and "My Channel"'s is row 1; the server keeps
        // messages in the order they were posted.
        post("token-ann", "Hello");
        post("token-me", "Welcome");
        chat = openChat();
        ListView list = (ListView) chat.findViewById(R.id.chat_view);
        assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 2));
        View row = list.getChildAt(0);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.chat_row_name)).getText().toString());
        assertEquals("Hello", ((TextView) row.findViewById(R.id.chat_row_text)).getText().toString());
        // The time shown comes from the publishedAt timestamp the server adds, formatted as
        // two-digit hours, minutes and seconds.
        assertTrue(((TextView) row.findViewById(R.id.chat_row_time)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("My Channel", ((TextView) list.getChildAt(1).findViewById(R.id.chat_row_name)).getText().toString());

        // With the server stopped, the fetch fails, and the chat shows the fetch error rather than
        // the empty-chat text.
        server.stop();
        chat = openChat();
        assertEquals("Cannot fetch the comments.", Host.dialogText(chat));
        Host.dismissDialog(chat);

        // With no active network the message differs from the failing-server case above, so the
        // app tells being offline apart from a failed fetch.
        shadowOf((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("You are offline!", Host.dialogText(openChat()));
    }
}
