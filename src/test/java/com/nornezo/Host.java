package com.nornezo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Size;
import android.widget.TextView;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;

import nornezo.live.video.stream.youtube.R;

/**
 * The host's part of a run: a fresh process state, the device's cameras, and what the screen shows.
 */
public final class Host {
    // Clears the singletons that a real process would start without
    public static void reset() throws Exception {
        String[][] statics = {{"com.nornezo.camera.CameraConfig", "instance"}, {"com.nornezo.broadcast.Broadcaster", "instance"},
                {"com.nornezo.core.youtube.YoutubeAccount", "instance"}, {"com.nornezo.chat.data.ChatRepository", "instance"},
                {"com.nornezo.widgets.OkDialogFragment", "showing"}, {"com.nornezo.widgets.PanelManager", "currentPanel"}};
        for (String[] s : statics) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? false : f.getType().isEnum() ? f.getType().getEnumConstants()[0] : null);
        }
        App.isPremium = false;
        App.verificationPending = false;
        App.accountVerified = false;
        App.selectedEffects.clear();
    }

    // A back camera "0" and a front camera "1", each offering 1280x720 and 640x480
    public static void addCameras() {
        CameraManager manager = (CameraManager) App.context.getSystemService(Context.CAMERA_SERVICE);
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        for (int i = 0; i < facings.length; i++) {
            CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics s = shadowOf(cc);
            s.set(CameraCharacteristics.LENS_FACING, facings[i]);
            s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, i == 0);
            s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
            shadowOf(manager).addCamera(String.valueOf(i), cc);
        }
    }

    // The message of the OK dialog shown on the activity, null when none
    public static String dialogText(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OkDialog");
        if (f == null || f.getView() == null) return null;
        return ((TextView) f.getView().findViewById(R.id.ok_dialog_message)).getText().toString();
    }
}
