/*
 * Closes the account screen when its bound view is clicked, by finishing the AccountActivity it
 * was given.
 */
package com.nornezo.app;

import android.view.View;

final class AccountCloseListener implements View.OnClickListener
{
    private AccountActivity activity;

    AccountCloseListener(AccountActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.finish();
    }
}
