/*
 * Dismisses the credentials dialog on click, and the credentials callback is not called.
 */
package com.nornezo.app;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener
{
    private Dialog dialog;

    DismissDialogListener(CredentialsDialog owner, Dialog dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick(View v)
    {
        dialog.dismiss();
    }
}
