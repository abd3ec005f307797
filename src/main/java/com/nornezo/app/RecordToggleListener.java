/*
 * Keeps no state; each change of the toggle goes straight to the Broadcaster instance, and the
 * activity argument is ignored.
 */
package com.nornezo.app;

import com.nornezo.broadcast.Broadcaster;
import com.nornezo.widgets.OnCheckChangeListener;

/**
 * Connects a check toggle to Engine recording: checked turns it on, unchecked turns it off.
 */
public final class RecordToggleListener implements OnCheckChangeListener
{
    public RecordToggleListener(RecordActivity a)
    {

    }

    @Override
    public final void onCheckChanged(boolean checked)
    {
        if(checked)
        {
            Broadcaster.getInstance().setRecording(true);
        }
        else
        {
            Broadcaster.getInstance().setRecording(false);
        }
    }
}
