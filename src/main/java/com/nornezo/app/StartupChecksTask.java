/*
 * Runs MainActivity's startup checks in order. It first reopens the left panel if that panel was
 * current. It then stops with a message when the device lacks Camera2 support, and otherwise shows
 * a one-time notice about YouTube account verification.
 */
package com.nornezo.app;

import com.nornezo.App;
import com.nornezo.camera.CameraConfig;
import com.nornezo.widgets.PanelManager;

final class StartupChecksTask implements Runnable
{
    private MainActivity activity;

    StartupChecksTask(MainActivity a)
    {
        activity = a;
    }

    public final void run()
    {
        if(PanelManager.currentPanel == PanelManager.TYPE.LEFT)
        {
            // A null view makes MenuOpenListener open the panel without animation.
            activity.openPanelListener.onClick(null);
        }

        CameraConfig.getInstance();
        if(CameraConfig.camera2Unsupported)
        {
            App.showMessage(activity, "API Error", "This device does not support Camera2 API");
            // Returning here also skips the verification notice for this run.
            return;
        }

        if(App.verificationPending && !App.accountVerified)
        {
            // The flag is cleared before the alert shows, so the notice appears only once even if
            // this task runs again.
            App.verificationPending = false;
            String title = "Information";
            String message = "YouTube requires your account to be verified in order 'Stream Now' feature to be enabled. \n\nIf you don't like to verify your account with YouTube, please use the custom channel option.";
            App.showAlert(activity, title, message);
        }
    }
}
