/*
 * Click listener that dismisses the dialog given to its constructor on any click of its view.
 */
package com.nornezo.widgets;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private Dialog dialog;

    DismissClickListener(OkDialogFragment fragment, Dialog d) { this.dialog = d; }

    @Override
    public final void onClick(View v) { dialog.dismiss(); }
}
