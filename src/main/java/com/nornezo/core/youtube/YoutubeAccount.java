/*
 * Holds the app's single YoutubeAccount: the account name lives in App preferences, and the stream
 * URL list lives in memory. fetchStreamUrl empties the list and starts a StreamFetchWorker, which
 * adds the ingest URL later from its own thread.
 */
package com.nornezo.core.youtube;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.nornezo.App;

import java.util.ArrayList;

import nornezo.live.video.stream.youtube.R;

/**
 * The Google account in use and the stream URLs of the last go-live (or of the custom channel).
 */
public final class YoutubeAccount
{
    private static YoutubeAccount instance;
    static final String ACCOUNT_TYPE = "com.google";

    /**
     * Filled by StreamFetchWorker after fetchStreamUrl, so it stays empty until that worker
     * succeeds. clear() and each new fetch empty it again.
     */
    private ArrayList<String> streamUrls = new ArrayList<String>();

    public static YoutubeAccount getInstance()
    {
        if (instance == null) instance = new YoutubeAccount();
        return instance;
    }

    // The account name, "" when signed out
    public final String getAccount() { return App.getPref("account"); }

    public final void setAccount(String name) { App.setPref("account", name); }

    // Adds the account to the device's accounts and makes it the one in use
    public static void setCredentials(String email, String password)
    {
        AccountManager.get(App.context).addAccountExplicitly(new Account(email, ACCOUNT_TYPE), password, null);
        getInstance().setAccount(email);
    }

    // Wipes the stored account and stream URLs
    public static void clear()
    {
        getInstance().setAccount("");
        getInstance().streamUrls.clear();
    }

    public final ArrayList<String> getStreamUrls() { return streamUrls; }

    // The API's root URL: the stored setting, else the string resource
    static String getRootUrl()
    {
        String url = App.getPref("youtube_root_url");
        // An empty preference means no override is set, so the resource value is used.
        return url.isEmpty() ? App.getResString(R.string.youtube_root_url) : url;
    }

    /**
     * Creates a stream and a broadcast on the account's channel and binds them, on a worker
     * thread; the listener hears the result.
     */
    public final void fetchStreamUrl(YoutubeListener listener)
    {
        streamUrls.clear();
        new StreamFetchWorker(this, listener).start();
    }
}
