/*
 * Starts RecordActivity for a result, so GoliveActivity's onActivityResult receives it with that
 * code.
 */
package com.nornezo.app;

import android.content.Intent;
import android.view.View;

/**
 * Opens the record screen; its result comes back under request code 13.
 */
final class GoliveRecordListener implements View.OnClickListener
{
    private GoliveActivity activity;

    GoliveRecordListener(GoliveActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        activity.startActivityForResult(new Intent(activity, RecordActivity.class), 13);
    }
}
