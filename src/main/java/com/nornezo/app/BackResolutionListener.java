/*
 * Writes the back-camera size picked in MainActivity's spinner into the CameraConfig instance,
 * where other screens can read it.
 */
package com.nornezo.app;

import android.view.View;
import android.widget.AdapterView;

import com.nornezo.camera.CameraConfig;

/**
 * Back-camera resolution spinner: the position indexes backResolutions directly.
 */
final class BackResolutionListener implements android.widget.AdapterView.OnItemSelectedListener
{
    private MainActivity activity;

    BackResolutionListener(MainActivity a)
    {
        activity = a;
    }

    /**
     * Relies on fillSpinner having given the adapter this same array, so the position lines up
     * with the entry.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // backResolutions must list entries in the spinner's order, or the wrong resolution is
        // saved.
        String res = activity.backResolutions[position];

        // The choice is stored through getInstance's config, not in this listener or the activity,
        // so it outlives this screen.
        CameraConfig config = CameraConfig.getInstance();
        config.setBackResolution(res);
    }

    /**
     * With no selection, the stored resolution stays unchanged.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent)
    {
    }
}
