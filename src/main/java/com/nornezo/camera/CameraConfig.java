/*
 * Lazily built singleton that, on first use, walks the Camera2 camera list and keeps the first
 * back-facing and first front-facing camera with at least one usable size, setting
 * camera2Unsupported when it finds neither. Size lists and stored choices are resolved per camera
 * through the app preferences, and getCameraId and getResolution both prefer the back camera, so
 * the two always describe the same camera.
 */
package com.nornezo.camera;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.nornezo.App;
import com.nornezo.buffer.ResolutionList;

import java.util.Arrays;
import java.util.List;

/**
 * The device's Camera2 cameras, their usable sizes and the stored size choice of each. The record
 * screen uses the back camera, or the front one when there is no back camera.
 */
public final class CameraConfig {
    private static CameraConfig instance;
    /**
     * Written by the constructor, so it stays false until getInstance has been called once.
     */
    public static boolean camera2Unsupported = false;

    // Sizes offered to the user, up to 1920x1080
    private static final String[] ACCEPTABLE = {"1920x1080", "1280x720", "960x540", "854x480", "640x480", "640x360", "320x240"};
    private static final String DEFAULT_RESOLUTION = "1280x720";

    /**
     * Null when the device has no camera of that facing with a usable size.
     */
    private CameraInfo front, back;

    public static CameraConfig getInstance() {
        if (instance == null) {
            instance = new CameraConfig();
        }
        return instance;
    }

    private CameraConfig() {
        CameraManager manager = (CameraManager) App.context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraInfo info = new CameraInfo(id, manager, ACCEPTABLE);
                ResolutionList sizes = info.getUsableSizes();
                // Cameras offering no size from ACCEPTABLE are skipped, and a later camera of the
                // same facing never replaces the first one found.
                if (sizes == null || sizes.size() == 0) continue;
                if (info.backFacing && back == null) back = info;
                else if (info.frontFacing && front == null) front = info;
            }
        } catch (Exception ex) {
            new StringBuilder(" ***_ex CameraConfig: ").append(ex.getMessage());
        }
        camera2Unsupported = (front == null) && (back == null);
    }

    private static String[] sizes(CameraInfo info) {
        // An absent camera gives an empty array, never null.
        return info == null ? new String[0] : info.getUsableSizes().toStringArray();
    }

    // The stored choice when the camera offers it, else the default size or the first one offered
    private static String choice(CameraInfo info, String key) {
        List<String> sizes = Arrays.asList(sizes(info));
        String stored = App.getPref(key);
        // With no camera this is 1280x720; offered {1920x1080, 1280x720} with a stored 640x480
        // also gives 1280x720; offered {854x480, 640x480} with a stored 1920x1080 gives 854x480,
        // the first entry.
        if (sizes.isEmpty()) return DEFAULT_RESOLUTION;
        if (sizes.contains(stored)) return stored;
        return sizes.contains(DEFAULT_RESOLUTION) ? DEFAULT_RESOLUTION : sizes.get(0);
    }

    public final String[] getFrontResolutions() { return sizes(front); }
    public final String[] getBackResolutions() { return sizes(back); }
    public final String getFrontResolution() { return choice(front, "front_resolution"); }
    public final String getBackResolution() { return choice(back, "back_resolution"); }
    /**
     * Stored without checking; choice ignores a stored size the camera does not offer.
     */
    public final void setFrontResolution(String resolution) { App.setPref("front_resolution", resolution); }
    public final void setBackResolution(String resolution) { App.setPref("back_resolution", resolution); }

    // The camera the record screen streams from, null when there is none
    public final String getCameraId() {
        return back != null ? back.cameraId : front != null ? front.cameraId : null;
    }

    // The size the record screen streams at
    public final String getResolution() {
        // Without a back camera this is the front choice, which is the default size when there is
        // no camera at all.
        return back != null ? getBackResolution() : getFrontResolution();
    }

    /**
     * Overwrites both stored choices; choice still returns only sizes the cameras offer or the
     * default.
     */
    public final void reset() {
        App.setPref("front_resolution", "");
        App.setPref("back_resolution", "");
    }
}
