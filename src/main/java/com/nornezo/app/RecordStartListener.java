/*
 * Starts the Broadcaster when the record control is clicked, but only if App's output directory
 * exists. Otherwise it shows an alert and leaves the engine stopped.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.App;
import com.nornezo.Util;
import com.nornezo.broadcast.Broadcaster;

final class RecordStartListener implements View.OnClickListener
{
    private RecordActivity activity;

    RecordStartListener(RecordActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        boolean exists = Util.isDirectory(App.getOutputDir());

        if(!exists)
        {
            App.showAlert(activity, "Something is wrong!", "The output directory does not exist!");
        }

        else
        {
            Broadcaster engine = Broadcaster.getInstance();
            engine.start();
        }
    }
}
