/*
 * Provides stateless formatters and device checks, plus one static progress dialog. showProgress
 * always hides the previous dialog first, so only one is ever tracked. All formatting uses
 * Locale.US, so digits and the decimal point stay the same on every device.
 */
package com.nornezo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nornezo.buffer.Resolution;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers: the progress dialog, checks of the network, output folder and encoder, and the
 * texts of the stream stats.
 */
public final class Util {
    /**
     * The only dialog reference; hideProgress nulls it, so a second hide does nothing.
     */
    private static ProgressDialog progress;

    // Hides the progress dialog, if one is shown
    public static void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    // Shows a progress dialog with the given text, replacing one already shown
    public static void showProgress(Activity activity, String text) {
        hideProgress();
        // The final true makes the dialog indeterminate, a spinner with no percentage.
        progress = ProgressDialog.show(activity, "", text, true);
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, which counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isDirectory(File dir) {
        return dir != null && dir.isDirectory();
    }

    // Text for a muxer failure code
    public static String muxerError(int code) {
        return "Recording failed! (muxer error " + code + ")";
    }

    // True when an H.264 encoder takes frames of this size
    public static boolean isEncoderSizeSupported(Resolution size) {
        // Scans every regular codec and returns on the first AVC encoder that accepts both width
        // and height; decoders are skipped.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)
                        && info.getCapabilitiesForType(type).getVideoCapabilities().isSizeSupported(size.width, size.height))
                    return true;
            }
        }
        return false;
    }

    // Seconds as H:MM:SS
    public static String formatTime(long seconds) {
        // Example: 3725 s gives 3725/3600=1, 3725/60%60=2, 3725%60=5, so "1:02:05"; hours are not
        // capped, and 90000 gives "25:00:00".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    // Bits per second as kbps
    public static String formatBitrate(double bitrate) {
        // The cast truncates: 2,499,999 bps shows as "2499 kbps".
        return String.format(Locale.US, "%d kbps", (long) (bitrate / 1000));
    }

    public static String formatBytes(long bytes) {
        // Below 1 MiB the count is whole KB, truncated, so 1023 bytes shows "0 KB"; 1,572,864
        // bytes shows "1.5 MB".
        return bytes < 1024 * 1024 ? String.format(Locale.US, "%d KB", bytes / 1024)
                : String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
