/*
 * Describes one camera: the constructor reads its characteristics through the CameraManager,
 * records facing and flash, and gathers output sizes for the SurfaceHolder, SurfaceTexture and
 * MediaCodec targets. It then narrows the caller's resolution strings to those offered by all
 * three targets, with an extra encoder check for tall frames, and exposes the result through
 * getUsableSizes. Any exception during construction is caught, so an instance may be only partly
 * filled.
 */
package com.nornezo.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.view.SurfaceHolder;

import com.nornezo.Util;
import com.nornezo.buffer.Resolution;
import com.nornezo.buffer.ResolutionList;

public final class CameraInfo {
    public boolean flashAvailable = false;
    public boolean frontFacing = false;
    public boolean backFacing = false;
    public String cameraId;

    private int hardwareLevel;

    private CameraCharacteristics characteristics;
    private ResolutionList videoSizes;
    private ResolutionList textureSizes;

    private ResolutionList usableSizes;

    private ResolutionList photoSizes;

    /**
     * Returns the constructor's filtered list, which stays null if an exception was thrown before
     * that list was created.
     */
    public final ResolutionList getUsableSizes()
    {
        return usableSizes;
    }


    /**
     * The id is stored before the lookup, so cameraId is set even when reading characteristics
     * fails.
     */
    public CameraInfo(String id, CameraManager cameraMgr, final String[] acceptableList)
    {
        cameraId = id;
        new StringBuilder(" * Kamera(): ").append(cameraId);
        try {
            characteristics = cameraMgr.getCameraCharacteristics(id);


            // Let's check Camera2 hardware level
            hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
            {
                new StringBuilder("Camera ").append(cameraId).append(" has LEGACY Camera2 support");
            }
            else{
                if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                {
                    new StringBuilder("Camera ").append(cameraId).append(" has LIMITED Camera2 support");
                }
                else{
                    if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                    {
                        new StringBuilder("Camera ").append(cameraId).append(" has FULL Camera2 support");
                    }
                    else{
                        new StringBuilder("Camera ").append(cameraId).append(" has unknown Camera2 support?!");
                    }
                }
            }

            // Back or front facing
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
            {
                backFacing = true;
            }
            else
            {
                // A lens that is neither back nor front facing leaves both flags false.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
                {
                    frontFacing = true;
                }
            }

            int camera2Angle = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // The flag is unboxed here, so a missing value throws and lands in the catch below.
            flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue();

            // Now the part about available sizes
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);



            // A resolution counts as usable only if it appears in each of these three lists, one
            // per output target.
            photoSizes = new ResolutionList(map.getOutputSizes(SurfaceHolder.class));
            textureSizes = new ResolutionList(map.getOutputSizes(SurfaceTexture.class));
            videoSizes = new ResolutionList(map.getOutputSizes(MediaCodec.class));

            // Now, what do we want?
            usableSizes =  new ResolutionList();
            // Entries are checked and added in the caller's order, so usableSizes keeps that
            // order.
            for(int k=0; k<acceptableList.length; k++)
            {
                Resolution rs = Resolution.parse(acceptableList[k]);

                // Let's check if such a resolution is available in all categories
                boolean availableInAll = true;


                if (!photoSizes.containsResolution(rs)) availableInAll = false;

                if (!textureSizes.containsResolution(rs)) availableInAll = false;

                if (!videoSizes.containsResolution(rs)) availableInAll = false;


                // Heights of 1080 and above need an extra check
                if (rs.height >= 1080)
                {
                    if (!Util.isEncoderSizeSupported(rs)) availableInAll = false;
                }

                // If available in all categories, we've found our match!
                if (availableInAll)
                {
                    usableSizes.add(rs);
                }
            }
        } catch (Exception ex) {
            new StringBuilder(" ***_ex: Kamera(): ").append(ex.getMessage());
        }
    }
}
