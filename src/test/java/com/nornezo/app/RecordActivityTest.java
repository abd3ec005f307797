/*
 * Runs the record screen end to end on the media that HostMedia provides, streaming to Host's
 * ingest server. openRecordScreen saves a custom server and key, goes through the go-live screen,
 * builds RecordActivity from the intent it starts, and hands the preview view a holder whose
 * Surface is real. Tests then click start, stop, record and effects, and poll with Host.waitFor
 * because streaming runs on other threads. tearDown detaches the Broadcaster singleton so the next
 * test starts idle.
 */
package com.nornezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.Host;
import com.nornezo.HostMedia;
import com.nornezo.broadcast.Broadcaster;
import com.nornezo.camera.CameraConfig;
import com.nornezo.rtmp.RtmpListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import nornezo.live.video.stream.youtube.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMedia.Codec.class, HostMedia.Egl.class, HostMedia.Gles.class})
public class RecordActivityTest {
    private RecordActivity record;

    @Before
    public void setUp() throws Exception {
        Host.addCameras();
        // Re-registers the encoders and resets the frame counters for this test's codecs.
        HostMedia.install();
    }

    @After
    public void tearDown() {
        Broadcaster.getInstance().detach();
    }

    // Custom channel server and key, the go-live screen, its go-live button
    private RecordActivity openRecordScreen(String server, String key) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_custom_button).performClick();
        CustomActivity custom = Robolectric.buildActivity(CustomActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        custom.findViewById(R.id.manual_enterkey_button).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.credentials_email)).setText(server);
        ((EditText) d.findViewById(R.id.credentials_password)).setText(key);
        d.findViewById(R.id.credentials_ok).performClick();
        // Saving the key finishes the custom screen and starts the go-live screen, which the next
        // line builds.
        assertTrue(custom.isFinishing());
        GoliveActivity golive = Robolectric.buildActivity(GoliveActivity.class, shadowOf(custom).getNextStartedActivity()).setup().get();
        golive.findViewById(R.id.golive_button).performClick();
        record = Robolectric.buildActivity(RecordActivity.class, shadowOf(golive).getNextStartedActivityForResult().intent).setup().get();
        // The device's preview surface: the view's holder, with a surface to draw on
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((SurfaceView) record.findViewById(R.id.record_preview)).getFakeSurfaceHolder();
        // A SurfaceTexture-backed Surface gives EGL a real window to render the preview into.
        android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
        // The proxy returns the real Surface for getSurface and passes every other call to the
        // fake holder, so the callbacks see a normal holder.
        SurfaceHolder holder = (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        // Firing created and then changed at 640x480 mimics the system showing the preview.
        for (SurfaceHolder.Callback cb : fake.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 640, 480);
        }
        // Runs the services that the screen started, so the broadcaster is ready before the test
        // clicks.
        Host.runServices();
        return record;
    }

    private String text(int id) {
        return ((TextView) record.findViewById(id)).getText().toString();
    }

    private static String notificationText() {
        NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(App.NOTIFICATION_ID);
        // Returns an empty string when no notification is posted, so contains and equals checks
        // never see null.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // Preview, start streams to the ingest with stats, stop goes back to idle; with the
    // overlay and film settings on, the overlay is drawn and a copy recorded
    @Test
    public void streamsToIngest() throws Exception {
        // Writing "1" turns the overlay and film settings on before the screen reads them.
        App.setPref("imalay", "1");
        App.setPref("film", "1");
        // A unique stream name keeps this run's recording apart on the ingest server.
        String name = "record" + System.nanoTime();
        openRecordScreen(Host.ingestUrl(), name);
        int swaps = HostMedia.previewSwaps.get();
        // More than five new preview swaps within 5 seconds show that the preview is rendering.
        assertTrue(Host.waitFor(() -> HostMedia.previewSwaps.get() > swaps + 5, 5));

        record.findViewById(R.id.record_start).performClick();
        assertTrue(Host.waitFor(() -> text(R.id.record_status).equals("Streaming"), 10));
        assertEquals(View.VISIBLE, record.findViewById(R.id.record_stop).getVisibility());
        // Waits until the notification reports a bitrate and the stats line no longer ends in zero
        // KB.
        assertTrue(Host.waitFor(() -> notificationText().contains("kbps") && !text(R.id.record_stats).endsWith(" 0 KB"), 10));
        // Streams for a while longer so the recording holds both tracks.
        Thread.sleep(1500);

        record.findViewById(R.id.record_stop).performClick();
        assertTrue(Host.waitFor(() -> text(R.id.record_status).equals("Ready"), 5));
        assertEquals(View.VISIBLE, record.findViewById(R.id.record_start).getVisibility());
        assertEquals("Ready to stream", notificationText());
        Thread.sleep(1000);
        // The probe output doubles as the failure message if either codec is missing.
        String probe = Host.probe(Host.recording(name));
        assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("codec_name=aac"));
        // The film setting leaves exactly one MP4 copy in the output folder.
        assertEquals(1, App.getOutputDir().list((d, f) -> f.endsWith(".mp4")).length);
    }

    // A port that nothing listens on ends in the connection failure message
    @Test
    public void connectionFailure() throws Exception {
        // Nothing listens on port 9 of the local host, so the connection is refused.
        openRecordScreen("rtmp://127.0.0.1:9/live", "none");
        record.findViewById(R.id.record_start).performClick();
        assertTrue(Host.waitFor(() -> String.valueOf(Host.dialogText(record)).startsWith("Connection failed!"), 10));
        assertEquals("Ready", text(R.id.record_status));
    }

    // An error that the RTMP sender reports while streaming stops and shows a message
    @Test
    public void streamErrorShowsMessage() throws Exception {
        openRecordScreen(Host.ingestUrl(), "error" + System.nanoTime());
        record.findViewById(R.id.record_start).performClick();
        assertTrue(Host.waitFor(() -> text(R.id.record_status).equals("Streaming"), 10));
        // Reads the broadcaster's private RTMP listener and calls onError, as if the sender had
        // reported an error.
        java.lang.reflect.Field sender = Broadcaster.class.getDeclaredField("rtmpListener");
        sender.setAccessible(true);
        ((RtmpListener) sender.get(Broadcaster.getInstance())).onError();
        assertTrue(Host.waitFor(() -> "Connection error!".equals(Host.dialogText(record)), 5));
        assertEquals("Ready", text(R.id.record_status));
    }

    // The record toggle writes an MP4 copy; a missing output folder stops the start
    @Test
    public void recordsCopy() throws Exception {
        openRecordScreen(Host.ingestUrl(), "copy" + System.nanoTime());
        record.findViewById(R.id.record_start).performClick();
        assertTrue(Host.waitFor(() -> text(R.id.record_status).equals("Streaming"), 10));
        record.findViewById(R.id.record_toggle).performClick();
        // Records for 2.5 seconds so the copy has frames.
        Thread.sleep(2500);
        record.findViewById(R.id.record_toggle).performClick();
        assertTrue(Host.waitFor(() -> App.getOutputDir().list((d, f) -> f.endsWith(".mp4")).length == 1, 5));
        record.findViewById(R.id.record_stop).performClick();
        // Waits for the broadcaster to be idle before deleting the folder under it.
        assertTrue(Host.waitFor(() -> Broadcaster.getInstance().isIdle(), 5));

        // Deleting the files, then the folder, makes App.getOutputDir() point to a missing
        // directory.
        for (File f : App.getOutputDir().listFiles()) f.delete();
        App.getOutputDir().delete();
        record.findViewById(R.id.record_start).performClick();
        assertEquals("The output directory does not exist!", Host.dialogText(record));
        // The refused start leaves the broadcaster idle.
        assertTrue(Broadcaster.getInstance().isIdle());
    }

    // A tap selects an effect, the engine builds its scene; a premium one is refused
    @Test
    public void effects() throws Exception {
        openRecordScreen(Host.ingestUrl(), "effects");
        record.findViewById(R.id.record_effects).performClick();
        ListView list = (ListView) record.findViewById(R.id.record_effects_list);
        // The list is filled asynchronously; its two rows are Grayscale and then Sepia.
        assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 2));
        shadowOf(list).performItemClick(0);
        assertTrue(App.selectedEffects.contains("Grayscale"));
        // Waits again because the click rebuilds the rows.
        assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 2));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.effect_row_check)).isChecked());
        // Waits for a compiled shader whose source contains 0.299, taken here as the sign that the
        // Grayscale scene was built.
        assertTrue(Host.waitFor(() -> HostMedia.shaders.stream().anyMatch(s -> s.contains("0.299")), 5));

        shadowOf(list).performItemClick(1);
        assertEquals("This effect is premium!", Host.dialogText(record));
        // The refused premium effect is never added to the selection.
        assertFalse(App.selectedEffects.contains("Sepia"));
    }

    // Pinching out zooms in, pinching in zooms back out
    @Test
    public void pinchZoom() throws Exception {
        openRecordScreen(Host.ingestUrl(), "zoom");
        assertEquals("1.0x", text(R.id.record_zoom));
        pinch(100, 400);
        // The label reads like "1.5x", so removing the x leaves a float.
        float zoom = Float.parseFloat(text(R.id.record_zoom).replace("x", ""));
        assertTrue(zoom > 1.0f);
        pinch(400, 100);
        assertTrue(Float.parseFloat(text(R.id.record_zoom).replace("x", "")) < zoom);
    }

    // Plays a two-finger gesture: the first finger goes down, then the second (pointer index 1),
    // then ten moves, then the second finger lifts and then the first. Moves interpolate the span
    // linearly, so from 100 to 400 the fifth move has a span of 250.
    private void pinch(int fromSpan, int toSpan) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer needs id 1; both pointers would otherwise keep the default id 0.
        props[1].id = 1;
        record.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, props, fromSpan));
        // The pointer index goes into the action bits, shifted by ACTION_POINTER_INDEX_SHIFT.
        record.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, fromSpan));
        for (int i = 1; i <= 10; i++)
            record.dispatchTouchEvent(event(t + i * 20, MotionEvent.ACTION_MOVE, 2, props, fromSpan + (toSpan - fromSpan) * i / 10));
        record.dispatchTouchEvent(event(t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, toSpan));
        record.dispatchTouchEvent(event(t + 240, MotionEvent.ACTION_UP, 1, props, toSpan));
    }

    private static MotionEvent event(long time, int action, int count, MotionEvent.PointerProperties[] props, int span) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The fingers sit symmetrically around x = 160 on the line y = 400, so a span of 100 puts
        // them at 110 and 210.
        coords[0].x = 160 - span / 2f;
        coords[1].x = 160 + span / 2f;
        coords[0].y = coords[1].y = 400;
        // Passes precision 1 for x and y and zero for the meta state, buttons, device, edge flags,
        // source and flags.
        return MotionEvent.obtain(time, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // The record screen shows the chosen size; its reset restores the default and restarts the service
    @Test
    public void resetRestoresResolution() throws Exception {
        // The back size is set before the screen opens, so the screen shows it at start.
        CameraConfig.getInstance().setBackResolution("640x480");
        openRecordScreen(Host.ingestUrl(), "reset");
        assertEquals("640x480", text(R.id.record_resolution));
        record.findViewById(R.id.record_reset).performClick();
        assertEquals("1280x720", text(R.id.record_resolution));
        // Reset starts the service twice: first with the stop action, then with the start action,
        // in that order.
        Intent stop = shadowOf(record.getApplication()).getNextStartedService();
        Intent start = shadowOf(record.getApplication()).getNextStartedService();
        assertEquals(App.ACTION_STOP, stop.getAction());
        assertEquals(App.ACTION_START, start.getAction());
    }
}
