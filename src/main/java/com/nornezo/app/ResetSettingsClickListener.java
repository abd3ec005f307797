/*
 * Restores the default camera settings on click and applies them to the recording screen. The
 * resolution label is reset and the record toggle is unchecked. The recording service is then
 * stopped and started again before the UI refreshes.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.camera.CameraConfig;

final class ResetSettingsClickListener implements View.OnClickListener
{
    private RecordActivity activity;

    ResetSettingsClickListener(RecordActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        CameraConfig config = CameraConfig.getInstance();
        config.reset();

        // outputName takes the reset config's resolution, and that value also becomes the label
        // text.
        activity.outputName = config.getResolution();

        activity.resolutionView.setText(activity.outputName);
        activity.recordToggle.setChecked(false);
        // Stop runs before start so the service comes back up after the reset settings are in
        // place.
        activity.stopRecordingService();
        activity.startRecordingService();
        activity.refreshUi();

    }
}
