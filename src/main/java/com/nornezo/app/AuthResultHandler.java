/*
 * Stores the credentials typed into the credentials dialog on the YouTube account, then refreshes
 * MainActivity's account state so the new sign-in shows.
 */
package com.nornezo.app;

import com.nornezo.core.youtube.YoutubeAccount;

public final class AuthResultHandler implements CredentialsCallback
{
    private MainActivity activity;

    public AuthResultHandler(MainActivity a)
    {
        this.activity = a;
    }

    @Override
    public final void onCredentialsEntered(String email, String password)
    {
        YoutubeAccount.getInstance();
        YoutubeAccount.setCredentials(email, password);
        activity.refreshAccountState();
    }
}
