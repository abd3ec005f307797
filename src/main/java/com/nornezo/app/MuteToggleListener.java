/*
 * Writes "1" or "0" under "mute", which App.isMuteEnabled reads; the activity argument is ignored.
 */
package com.nornezo.app;

import android.widget.CompoundButton;

import com.nornezo.App;

/**
 * Stores the mute setting of the go-live screen.
 */
final class MuteToggleListener implements CompoundButton.OnCheckedChangeListener
{
    MuteToggleListener(GoliveActivity a)
    {
    }

    public final void onCheckedChanged(CompoundButton button, boolean checked)
    {
        App.setPref("mute", checked ? "1" : "0");
    }
}
