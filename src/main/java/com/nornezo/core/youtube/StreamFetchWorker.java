/*
 * Goes live on the signed-in Google account away from the main thread. run() blocks for an OAuth
 * token from AccountManager and builds a YouTube client whose requests get that token through
 * initialize(). It then creates an RTMP live stream and a public broadcast, binds them, and adds
 * the resulting ingest URL to the YoutubeAccount. The token field must be set before the first API
 * call, because initialize() reads it for every request. The listener hears one onActivityResult:
 * 1 with a consent intent, 2 when the channel cannot stream live, otherwise 0.
 */
package com.nornezo.core.youtube;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.nornezo.App;
import com.nornezo.chat.data.ChatRepository;

import java.util.Arrays;

import nornezo.live.video.stream.youtube.R;

final class StreamFetchWorker extends Thread implements HttpRequestInitializer
{
    private YoutubeAccount youtubeAccount;
    private YoutubeListener listener;
    private String token;

    StreamFetchWorker(YoutubeAccount youtubeAccount, YoutubeListener l)
    {
        this.youtubeAccount = youtubeAccount;
        listener = l;
    }

    @Override
    public final void initialize(HttpRequest request)
    {
        // The client library calls this for each request it builds, so every API call carries the
        // token as a bearer credential.
        request.getHeaders().setAuthorization("Bearer " + token);
    }

    @Override
    public final void run()
    {
        // Stays 0 on success and on every failure except liveStreamingNotEnabled, so a 0 alone
        // does not mean a URL was added.
        int result = 0;
        try
        {
            Account account = new Account(youtubeAccount.getAccount(), YoutubeAccount.ACCOUNT_TYPE);
            // getResult() blocks until AccountManager answers, which is why this runs on its own
            // thread. Passing false means no notification is posted when consent is needed.
            Bundle answer = AccountManager.get(App.context).getAuthToken(account,
                    "oauth2:https://www.googleapis.com/auth/youtube", null, false, null, null).getResult();
            // When access has not been granted yet, the bundle carries an intent instead of a
            // token. The intent goes back with code 1, and run() ends without the final callback.
            Intent consent = answer.getParcelable(AccountManager.KEY_INTENT);
            if (consent != null)
            {
                listener.onActivityResult(1, consent);
                return;
            }
            token = answer.getString(AccountManager.KEY_AUTHTOKEN);

            YouTube youtube = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), this)
                    .setRootUrl(YoutubeAccount.getRootUrl())
                    .setApplicationName(App.getResString(R.string.app_name)).build();
            String title = App.getResString(R.string.app_name);

            LiveStream stream = new LiveStream()
                    .setSnippet(new LiveStreamSnippet().setTitle(title))
                    .setCdn(new CdnSettings().setIngestionType("rtmp").setResolution("variable").setFrameRate("variable"));
            // The inserted stream comes back with cdn.ingestionInfo filled in, and that is read
            // after binding.
            stream = youtube.liveStreams().insert(Arrays.asList("snippet", "cdn"), stream).execute();

            LiveBroadcast broadcast = new LiveBroadcast()
                    .setSnippet(new LiveBroadcastSnippet().setTitle(title).setScheduledStartTime(new DateTime(System.currentTimeMillis())))
                    .setStatus(new LiveBroadcastStatus().setPrivacyStatus("public"));
            broadcast = youtube.liveBroadcasts().insert(Arrays.asList("snippet", "status"), broadcast).execute();
            // Binding attaches the stream to the broadcast, and the returned broadcast supplies
            // the live chat id used below.
            broadcast = youtube.liveBroadcasts().bind(broadcast.getId(), Arrays.asList("id", "snippet", "status"))
                    .setStreamId(stream.getId()).execute();

            IngestionInfo ingestion = stream.getCdn().getIngestionInfo();
            youtubeAccount.getStreamUrls().add(ingestion.getIngestionAddress() + "/" + ingestion.getStreamName());
            // The last argument tells whether the broadcast came back with privacy status
            // "private".
            ChatRepository.getInstance().setBroadcast(youtube, broadcast.getId(), broadcast.getSnippet().getLiveChatId(),
                    "private".equals(broadcast.getStatus().getPrivacyStatus()));
            App.accountVerified = true;
        }
        catch (GoogleJsonResponseException e)
        {
            GoogleJsonError details = e.getDetails();
            // Only the first error's reason is checked; any other API error leaves result at 0.
            if (details != null && details.getErrors() != null && !details.getErrors().isEmpty()
                    && "liveStreamingNotEnabled".equals(details.getErrors().get(0).getReason()))
            {
                App.verificationPending = true;
                result = 2;
            }
        }
        catch (Exception e)
        {
            new StringBuilder(" *** ex_StreamFetchWorker: ").append(e.getMessage());
        }
        listener.onActivityResult(result, null);
    }
}
