/*
 * Tests Rtmper, the RTMP publisher, against a local nginx. One test publishes ready-made H.264 and
 * AAC with timestamps in order and checks the recording with a probe. The other checks which
 * listener callback follows a refused connection and a server that stops mid-stream. Events
 * records each callback once through a latch, so the tests wait on the connection's background
 * work with timeouts.
 */
package com.nornezo.rtmp;

import static org.junit.Assert.*;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.nornezo.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RtmperTest {
    /**
     * Each latch counts down once, so await returns as soon as the first such callback arrives;
     * onError is not tracked.
     */
    static final class Events implements RtmpListener {
        final CountDownLatch started = new CountDownLatch(1), stopped = new CountDownLatch(1), retried = new CountDownLatch(1);
        public void onStart() { started.countDown(); }
        public void onStop() { stopped.countDown(); }
        public void onError() { }
        public void onRetry() { retried.countDown(); }
    }

    private static void send(Rtmper r, byte[] data, long timeUs, int flags, boolean audio) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, timeUs, flags);
        r.sendSample(ByteBuffer.wrap(data), info, audio);
    }

    // Publishes 2 s of ffmpeg-made H.264 and AAC; nginx records both streams
    @Test
    public void publishesAacAndH264() throws Exception {
        Host.Media media = Host.encodedMedia();
        String name = "rtmper" + System.nanoTime();
        Events events = new Events();
        // The constructor starts the connection and reports onStart through the listener, so
        // samples are sent only after started fires.
        Rtmper r = new Rtmper(Host.ingestUrl() + "/" + name, events);
        assertTrue(events.started.await(10, TimeUnit.SECONDS));

        r.setAudioFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1));
        send(r, media.videoConfig, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, false);
        int a = 0;
        for (int v = 0; v < media.video.size(); v++) {
            // Video frames are 100 ms apart, which is 10 per second. Each AAC frame holds 1024
            // samples at 44100 Hz, about 23.2 ms. Before each video frame, all audio with a
            // timestamp up to it is sent, so timestamps rise across both streams. For v=1,
            // t=100000 µs, audio 0 to 4 go first (4 is at 92879 µs), while 5 is at 116099 µs and
            // waits.
            long t = v * 100_000L;
            for (; a < media.audio.size() && a * 1024 * 1_000_000L / 44100 <= t; a++)
                send(r, media.audio.get(a), a * 1024 * 1_000_000L / 44100, 0, true);
            byte[] frame = media.video.get(v);
            // Byte 4 follows a 4-byte start code, and its low five bits are the H.264 NAL unit
            // type; type 5, an IDR slice, is marked as a key frame.
            send(r, frame, t, (frame[4] & 0x1F) == 5 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, false);
        }
        while (r.getQueueSize() > 0) Thread.sleep(20);
        assertTrue(r.getBytesSent() > 1000);
        r.close();
        // The pause gives nginx time to finish writing the recording before it is probed.
        Thread.sleep(1500);

        String probe = Host.probe(Host.recording(name));
        assertTrue(probe, probe.contains("codec_name=h264"));
        assertTrue(probe, probe.contains("codec_name=aac"));
        // The greedy ".*" makes the regex keep the last "duration=" in the probe output. Twenty
        // frames 100 ms apart give about 2 s, within 0.5.
        double duration = Double.parseDouble(probe.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
        assertEquals(2.0, duration, 0.5);
    }

    // Nothing listens on the port: onStop; the server goes away while publishing: onRetry
    @Test
    public void connectionFailures() throws Exception {
        Events refused = new Events();
        // Nothing listens on port 9, so the connection fails and onStop fires without onStart.
        new Rtmper("rtmp://127.0.0.1:9/live/none", refused);
        assertTrue(refused.stopped.await(10, TimeUnit.SECONDS));

        File prefix = new File("target/rtmp-gone");
        Host.nginx("start", prefix, 19351);
        Events gone = new Events();
        Rtmper r = new Rtmper("rtmp://127.0.0.1:19351/live/gone", gone);
        assertTrue(gone.started.await(10, TimeUnit.SECONDS));
        // Once nginx stops, sending goes on with 2000-byte audio samples every 20 ms, up to 200
        // times or about 4 s, until a write fails and onRetry fires. stopped keeping its count of
        // 1 shows that a lost connection retries rather than stops.
        Host.nginx("stop", prefix, 19351);
        for (int i = 0; i < 200 && gone.retried.getCount() > 0; i++) {
            send(r, new byte[2000], i * 20_000L, 0, true);
            Thread.sleep(20);
        }
        assertTrue(gone.retried.await(5, TimeUnit.SECONDS));
        assertEquals(1, gone.stopped.getCount());
    }
}
