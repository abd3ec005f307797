/*
 * Shows a one-button dialog with a title and a message, at most one at a time. The static show
 * stores both texts in static fields and adds a new fragment under the tag OkDialog unless the
 * showing flag is set. onCreateView sets that flag, fills the layout from the statics and wires
 * the button to dismiss. onDismiss clears the flag.
 */
package com.nornezo.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nornezo.live.video.stream.youtube.R;

public final class OkDialogFragment extends DialogFragment {
    private static OkDialogFragment instance;
    private static String title;
    private static String message;
    private static boolean showing = false;

    public static void show(FragmentActivity activity, String header, String text) {
        // A call made while the flag is set is dropped, not queued.
        if (!showing) {
            title = header;
            message = text;
            instance = new OkDialogFragment();
            FragmentManager fm = activity.getSupportFragmentManager();
            instance.show(fm, "OkDialog");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        showing = true;
        View v = inflater.inflate(R.layout.ok_dialog, container, false);
        Dialog d = this.getDialog();
        // Touches outside the dialog do not close it.
        d.setCanceledOnTouchOutside(false);
        TextView ok_dialog_title = (TextView) v.findViewById(R.id.ok_dialog_title);
        ok_dialog_title.setText(title);
        TextView ok_dialog_message = (TextView) v.findViewById(R.id.ok_dialog_message);
        ok_dialog_message.setText(message);
        Button ok = (Button) v.findViewById(R.id.ok_dialog_ok);
        ok.setOnClickListener(new DismissClickListener(this, d));
        return v;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        showing = false;
    }
}
