/*
 * show keeps the callback in a static field, inflates the credentials layout and relabels both
 * fields when the callback is a CustomKeyListener. It then gives OK a CredentialsSubmitListener
 * holding both fields and Cancel a DismissDialogListener.
 */
package com.nornezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import nornezo.live.video.stream.youtube.R;

/**
 * Two-field dialog: an account's email and password, or a custom channel's server and stream key.
 * The callback hears both values once they pass the checks.
 */
public final class CredentialsDialog
{
    /**
     * Static, so calling show a second time replaces the callback of any dialog still open.
     */
    static CredentialsCallback callback;

    public static void show(Activity activity, CredentialsCallback cb)
    {
        callback = cb;
        CredentialsDialog owner = new CredentialsDialog();
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.credentials_dialog);
        EditText first = (EditText) dialog.findViewById(R.id.credentials_email);
        EditText second = (EditText) dialog.findViewById(R.id.credentials_password);
        // Only CustomKeyListener gets the server and key hints; any other callback keeps the hints
        // from the layout.
        if (cb instanceof CustomKeyListener)
        {
            first.setHint("Server URL (rtmp://...)");
            second.setHint("Stream key");
        }
        dialog.findViewById(R.id.credentials_ok).setOnClickListener(new CredentialsSubmitListener(owner, first, second, dialog));
        dialog.findViewById(R.id.credentials_cancel).setOnClickListener(new DismissDialogListener(owner, dialog));
        dialog.show();
    }
}
