/*
 * onCreate wires the preview surface callback, pinch zoom and all buttons. It shows the configured
 * resolution and zoom, and gives the Broadcaster an overlay bitmap or null. It then registers
 * StreamStateListener with AppService and sends ACTION_START. onResume redraws the state and stats
 * and schedules elapsedTicker; onPause cancels it. onDestroy stops the service only when the
 * screen is finishing, so a recreation keeps the stream going.
 */
package com.nornezo.app;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.Util;
import com.nornezo.broadcast.Broadcaster;
import com.nornezo.broadcast.Controller;
import com.nornezo.camera.CameraConfig;
import com.nornezo.core.effects.Effect;
import com.nornezo.widgets.BaseActivity;
import com.nornezo.widgets.PanelManager;
import com.nornezo.widgets.ToggleImageButton;

import nornezo.live.video.stream.youtube.R;

/**
 * Record screen: the camera preview, start and stop of the stream, the recording toggle, effects,
 * zoom, stats and the chat. AppService keeps the engine running while the screen is away.
 */
public class RecordActivity extends BaseActivity {
    Handler handler = new Handler();
    PanelManager panelManager;
    View effectsPanel;
    ListView effectsList;
    /**
     * Shown as H:MM:SS by refreshStats; refreshUi zeroes it whenever the engine is not streaming.
     */
    int elapsedSeconds;
    String outputName;
    TextView resolutionView, zoomView, statusView, statsView, elapsedView;
    ToggleImageButton recordToggle;
    private View startButton, stopButton;
    private Runnable elapsedTicker = new ElapsedTimeTicker(this);
    private ScaleGestureDetector scaleDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_activity);

        SurfaceView preview = (SurfaceView) findViewById(R.id.record_preview);
        preview.getHolder().addCallback(new PreviewSurfaceCallback(this));
        scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener(this));

        statusView = (TextView) findViewById(R.id.record_status);
        resolutionView = (TextView) findViewById(R.id.record_resolution);
        zoomView = (TextView) findViewById(R.id.record_zoom);
        statsView = (TextView) findViewById(R.id.record_stats);
        elapsedView = (TextView) findViewById(R.id.record_elapsed);

        startButton = findViewById(R.id.record_start);
        startButton.setOnClickListener(new RecordStartListener(this));
        stopButton = findViewById(R.id.record_stop);
        stopButton.setOnClickListener(new RecordStopListener(this));
        recordToggle = (ToggleImageButton) findViewById(R.id.record_toggle);
        recordToggle.setCheckListener(new RecordToggleListener(this));
        findViewById(R.id.record_effects).setOnClickListener(new EffectsClickListener(this));
        findViewById(R.id.record_chat).setOnClickListener(new ChatClickListener(this));
        findViewById(R.id.record_minimize).setOnClickListener(new MinimizeClickListener(this));
        findViewById(R.id.record_reset).setOnClickListener(new ResetSettingsClickListener(this));

        effectsPanel = findViewById(R.id.record_left_panel);
        panelManager = new PanelManager(0, findViewById(R.id.record_panel_shade), null);
        findViewById(R.id.record_panel_close).setOnClickListener(new PanelClickListener(this));
        effectsList = (ListView) findViewById(R.id.record_effects_list);
        effectsList.setOnItemClickListener(new EffectItemClickListener(this));

        outputName = CameraConfig.getInstance().getResolution();
        resolutionView.setText(outputName);
        zoomView.setText(Broadcaster.getInstance().getZoom() + "x");
        // Decided once per onCreate from the imalay setting; null when the setting is off.
        Broadcaster.getInstance().setOverlay(App.isOverlayEnabled() ? BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_96) : null);

        // Registered before the start request is sent.
        AppService.setListener(new StreamStateListener(this));
        startRecordingService();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUi();
        refreshStats();
        // First tick is delayed by 999 ms after each resume.
        handler.postDelayed(elapsedTicker, 999L);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(elapsedTicker);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false on a configuration change, so rotation keeps the service and its
        // listener.
        if (isFinishing()) {
            AppService.setListener(null);
            stopRecordingService();
        }
    }

    // Pinches on the screen zoom the camera
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the scale detector first; the default handling runs only when it
        // returns false.
        return scaleDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    void startRecordingService() {
        // Start and stop both go through startService and differ only in the action, which the
        // service reads.
        startService(new Intent(this, AppService.class).setAction(App.ACTION_START));
    }

    void stopRecordingService() {
        startService(new Intent(this, AppService.class).setAction(App.ACTION_STOP));
    }

    // Start or stop by the engine state, and the state as text
    void refreshUi() {
        Broadcaster engine = Broadcaster.getInstance();
        startButton.setVisibility(engine.isIdle() ? View.VISIBLE : View.GONE);
        stopButton.setVisibility(engine.isIdle() ? View.GONE : View.VISIBLE);
        // Three states: idle shows "Ready", streaming shows "Streaming", and anything else counts
        // as "Connecting...".
        statusView.setText(engine.isIdle() ? "Ready" : engine.isStreaming() ? "Streaming" : "Connecting...");
        // The next stream's timer therefore starts at 0:00:00.
        if (!engine.isStreaming()) elapsedSeconds = 0;
    }

    void refreshStats() {
        Controller c = Broadcaster.getInstance().getController();
        // Example: duration 65, bitrate 1,500,000 and 2,097,152 bytes sent give "0:01:05  1500
        // kbps  2.0 MB".
        statsView.setText(Util.formatTime(c.duration) + "  " + Util.formatBitrate(c.bitrate) + "  " + Util.formatBytes((long) c.bytesSent));
        elapsedView.setText(Util.formatTime(elapsedSeconds));
    }

    void updateEffectsView() {
        // A new adapter on every call makes the rows re-read their check state.
        effectsList.setAdapter(new EffectRowAdapter(this, this, R.layout.effect_row, Effect.list));
    }
}
