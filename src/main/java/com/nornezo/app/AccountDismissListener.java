/*
 * Finishes the given AccountActivity on click, the same way AccountCloseListener does, so either
 * control dismisses the screen.
 */
package com.nornezo.app;

import android.view.View;

final class AccountDismissListener implements View.OnClickListener
{
    private AccountActivity activity;

    AccountDismissListener(AccountActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.finish();
    }
}
