/*
 * Receives the server and stream key from CredentialsDialog and puts them in the stream URL list
 * in place of YouTube's, then opens the go-live screen.
 */
package com.nornezo.app;

import android.content.Intent;

import com.nornezo.core.youtube.YoutubeAccount;

import java.util.List;

public final class CustomKeyListener implements CredentialsCallback
{
    private CustomActivity activity;

    public CustomKeyListener(CustomActivity a)
    {
        activity = a;
    }

    @Override
    public final void onCredentialsEntered(String login, String password)
    {
        new StringBuilder("HostDialogEventer: ").append(login);
        // The server and stream key make the stream URL, in place of a YouTube one
        List<String> urls = YoutubeAccount.getInstance().getStreamUrls();
        urls.clear();
        urls.add(login + "/" + password);
        activity.startActivity(new Intent(activity, GoliveActivity.class));
        // Finishing here means back from the go-live screen skips the custom channel screen.
        activity.finish();
    }
}
