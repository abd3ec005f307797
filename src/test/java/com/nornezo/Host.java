/*
 * Test helpers for Robolectric runs. reset() returns the app's static singletons and flags to
 * their start values, and addCameras() registers fake camera2 devices. runServices() and waitFor()
 * pump the main looper and deliver started-service intents to one AppService. The other helpers
 * drive external tools: nginx() starts or stops a local RTMP ingest, recording() and probe() find
 * and inspect what it recorded, and encodedMedia() has ffmpeg produce H.264 and AAC split into the
 * units the streaming code consumes.
 */
package com.nornezo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Size;
import android.widget.TextView;

import com.nornezo.app.AppService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nornezo.live.video.stream.youtube.R;

/**
 * The host's part of a run: a fresh process state, the device's cameras, and what the screen shows.
 */
public final class Host {
    /**
     * One controller is reused, so every command reaches the same AppService instance; reset()
     * drops it.
     */
    private static ServiceController<AppService> service;

    // Runs the service commands that the app sent, as the system would
    public static void runServices() {
        Intent intent;
        // Drains every start request queued so far; the service is created only with the first
        // intent.
        while ((intent = shadowOf((Application) App.context).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(AppService.class, intent).create();
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    // Idles the main looper until the condition holds, at most the given seconds
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Checks every 20 ms, after idling the main looper and delivering service starts; false
        // means the time ran out.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    // Clears the singletons that a real process would start without
    public static void reset() throws Exception {
        String[][] statics = {{"com.nornezo.camera.CameraConfig", "instance"}, {"com.nornezo.broadcast.Broadcaster", "instance"},
                {"com.nornezo.core.youtube.YoutubeAccount", "instance"}, {"com.nornezo.chat.data.ChatRepository", "instance"},
                {"com.nornezo.widgets.OkDialogFragment", "showing"}, {"com.nornezo.app.AppService", "isRunning"}, {"com.nornezo.widgets.PanelManager", "currentPanel"}};
        for (String[] s : statics) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            // Boolean fields become false, enum fields their first constant, and all others null.
            f.set(null, f.getType() == boolean.class ? false : f.getType().isEnum() ? f.getType().getEnumConstants()[0] : null);
        }
        service = null;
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
            // Only camera "0", the back one, reports a flash.
            s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, i == 0);
            s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
            shadowOf(manager).addCamera(String.valueOf(i), cc);
        }
    }

    // The message of the OK dialog shown on the activity, null when none
    public static String dialogText(FragmentActivity activity) {
        // Idling first lets pending fragment transactions and dialog creation run.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OkDialog");
        // A dialog that is not shown yet, or has no view, gives null.
        if (f == null || f.getView() == null) return null;
        return ((TextView) f.getView().findViewById(R.id.ok_dialog_message)).getText().toString();
    }

    // Taps the OK dialog's button
    public static void dismissDialog(FragmentActivity activity) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OkDialog")).getView().findViewById(R.id.ok_dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String ingestUrl() {
        // RTMP_PORT overrides the default port 19350; the URL names the app "live" but no stream
        // name.
        return "rtmp://127.0.0.1:" + System.getenv().getOrDefault("RTMP_PORT", "19350") + "/live";
    }

    public static String run(String... command) throws Exception {
        // Standard error is merged into the output that is returned or reported.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit fails the test with the command and its output.
        if (p.waitFor() != 0) throw new AssertionError(String.join(" ", command) + ": " + out);
        return out;
    }

    // Starts or stops an nginx ingest of its own through the stand-in's script
    public static void nginx(String action, File prefix, int port) throws Exception {
        // The settings reach the script as RTMP_PREFIX and RTMP_PORT through env; the half-second
        // sleep gives the server time to start or stop.
        run("env", "RTMP_PREFIX=" + prefix.getAbsolutePath(), "RTMP_PORT=" + port, "bash", "stubs/nginx/rtmp.sh", action);
        Thread.sleep(500);
    }

    // The FLV that the ingest recorded for a stream name
    public static File recording(String name) {
        // Recordings sit in <prefix>/record, named with the stream name and a dash. The first
        // match is used, and listFiles guarantees no order.
        File[] files = new File(System.getenv().getOrDefault("RTMP_PREFIX", "target/rtmp"), "record").listFiles((d, f) -> f.startsWith(name + "-"));
        if (files == null || files.length == 0) throw new AssertionError("no recording of " + name);
        return files[0];
    }

    public static String probe(File file) throws Exception {
        // Prints each stream's codec name and the format duration as key=value lines.
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name:format=duration", "-of", "default=nw=1", file.getPath());
    }

    // 2 s of encoded test media made by ffmpeg: H.264 access units (10 per second) and AAC frames
    public static final class Media {
        /**
         * Annex-B SPS and PPS units with start codes, the form that Rtmper.sendSample splits when
         * a buffer is flagged as codec config.
         */
        public byte[] videoConfig;
        public List<byte[]> video = new ArrayList<>(), audio = new ArrayList<>();
    }

    public static Media encodedMedia() throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        File h264 = new File(dir, "v.h264"), aac = new File(dir, "a.aac");
        // A key frame every 10 frames (one per second at 10 fps) and no B-frames.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2", "-c:v", "libx264",
                "-g", "10", "-bf", "0", "-pix_fmt", "yuv420p", "-f", "h264", h264.getPath());
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "2", "-ac", "1",
                "-c:a", "aac", "-f", "adts", aac.getPath());
        Media m = new Media();
        byte[] v = Files.readAllBytes(h264.toPath());
        List<Integer> starts = new ArrayList<>();
        // Records the index after each three-byte start code. The extra v.length + 3 makes the
        // last unit end at the file's end.
        for (int i = 0; i + 2 < v.length; i++) if (v[i] == 0 && v[i + 1] == 0 && v[i + 2] == 1) starts.add(i + 3);
        starts.add(v.length + 3);
        java.io.ByteArrayOutputStream config = new java.io.ByteArrayOutputStream();
        for (int n = 0; n + 1 < starts.size(); n++) {
            // Trailing zeros belong to the next four-byte start code, so they are cut.
            int end = starts.get(n + 1) - 3;
            while (end > starts.get(n) && v[end - 1] == 0) end--;
            // Starting four bytes early and zeroing the first byte leaves each unit with a 00 00
            // 00 01 start code, so nal[4] is the NAL header.
            byte[] nal = java.util.Arrays.copyOfRange(v, starts.get(n) - 4, end);
            nal[0] = 0;
            int type = nal[4] & 0x1F;
            // SPS (7) and PPS (8) go into videoConfig. Slices (1 non-IDR, 5 IDR) each become one
            // entry in video, and other types are dropped.
            if (type == 7 || type == 8) config.write(nal);
            else if (type == 1 || type == 5) m.video.add(nal);
        }
        m.videoConfig = config.toByteArray();
        byte[] a = Files.readAllBytes(aac.toPath());
        for (int i = 0; i + 7 < a.length; ) {
            // The ADTS frame length is 13 bits across bytes 3 to 5 and includes the 7-byte header
            // skipped here. For example, the bytes 0x00, 0x2E, 0xA0 give 46 * 8 + 5 = 373.
            int length = (a[i + 3] & 3) << 11 | (a[i + 4] & 0xFF) << 3 | (a[i + 5] & 0xE0) >> 5;
            m.audio.add(java.util.Arrays.copyOfRange(a, i + 7, i + length));
            i += length;
        }
        return m;
    }
}
