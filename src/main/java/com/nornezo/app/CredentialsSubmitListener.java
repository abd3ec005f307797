/*
 * Validates the email and password fields of the credentials dialog on submit. Only when both are
 * at least three characters long does it dismiss the dialog and pass the text to the static
 * CredentialsDialog callback.
 */
package com.nornezo.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

final class CredentialsSubmitListener implements View.OnClickListener
{
    private EditText emailText;
    private EditText passwordText;
    private Dialog dialog;

    CredentialsSubmitListener(CredentialsDialog owner, EditText email, EditText p, Dialog dialog)
    {
        this.emailText = email;
        this.passwordText = p;
        this.dialog = dialog;
    }

    public final void onClick(View v)
    {
        String email = emailText.getText().toString();
        // Email is checked first and returns early, so at most one field shows an error per tap;
        // for example, "ab" marks the email field and leaves the dialog open.
        if(email.length() < 3)
        {
            emailText.setError("Too short");
            return;
        }

        String password = passwordText.getText().toString();
        if(password.length() < 3)
        {
            passwordText.setError("Too short");
            return;
        }

        dialog.dismiss();

        // Without a registered callback, the entered credentials are dropped after the dialog
        // closes.
        if(CredentialsDialog.callback != null)
        {
            CredentialsDialog.callback.onCredentialsEntered(email, password);
        }
    }
}
