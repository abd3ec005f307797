/*
 * Click handler that forwards every click, whatever the view, to signIn on the MainActivity it was
 * built with.
 */
package com.nornezo.app;

import android.view.View;

/**
 * Shows the credentials dialog; the entered account becomes the one in use.
 */
final class SignInClickListener implements View.OnClickListener
{
    private MainActivity activity;

    SignInClickListener(MainActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.signIn();
    }
}
