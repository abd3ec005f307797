/*
 * Writes "1" or "0" under "imalay", which App.isOverlayEnabled reads; the activity argument is
 * ignored.
 */
package com.nornezo.app;

import android.widget.CompoundButton;

import com.nornezo.App;

/**
 * Stores the overlay setting of the go-live screen.
 */
final class OverlayToggleListener implements CompoundButton.OnCheckedChangeListener
{
    OverlayToggleListener(GoliveActivity a)
    {
    }

    public final void onCheckedChanged(CompoundButton button, boolean checked)
    {
        App.setPref("imalay", checked ? "1" : "0");
    }
}
