/*
 * Stands in for the device's media hardware under Robolectric so recording code runs end to end.
 * install() loads the encoded samples from Host, registers AVC and AAC encoders with
 * ShadowMediaCodec, and makes microphone reads block for as long as their size implies. The Codec
 * shadow remembers which codec owns the input surface, and the Egl shadow remembers the EGL window
 * surface built on that Surface. Each swap of that EGL surface then calls encodeFrame to queue one
 * stored frame, and every other swap only counts as a preview frame. The static fields are shared
 * by the shadows, the app's threads and the tests, so install() must run before each test to reset
 * the frame counters.
 */
package com.nornezo;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's media hardware as the host plays it: a microphone that gives samples in real time,
 * an AAC encoder that gives real AAC frames, and an H.264 encoder whose input surface gives a real
 * encoded frame on each swap; the GPU keeps the shader sources it compiles. Register with
 * @Config(shadows = {HostMedia.Codec.class, HostMedia.Egl.class, HostMedia.Gles.class}).
 */
public final class HostMedia {
    static Host.Media media;
    static volatile MediaCodec surfaceCodec;
    static volatile Surface inputSurface;
    static volatile EGLSurface encoderSurface;
    /**
     * videoFrame starts at -1 so that the first frame queued is the codec configuration;
     * audioFrame indexes the stored AAC frames and only grows.
     */
    static int videoFrame = -1, audioFrame;
    /**
     * Counts swaps on every EGL surface except the encoder's, so a test can wait for the preview
     * to be drawing.
     */
    public static final AtomicInteger previewSwaps = new AtomicInteger();
    /**
     * Holds each shader source passed to glShaderSource, in call order; the copy-on-write list
     * lets a test stream over it while another thread adds to it.
     */
    public static final List<String> shaders = new CopyOnWriteArrayList<>();

    public static void install() throws Exception {
        media = Host.encodedMedia();
        videoFrame = -1;
        audioFrame = 0;
        // The video encoder copies its input unchanged, so each output buffer is exactly the frame
        // that encodeFrame queued.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        // The audio encoder ignores the PCM it is given and emits the next stored AAC frame,
        // wrapping by modulo: with 3 frames, calls 0, 1, 2 and 3 give frames 0, 1, 2 and 0.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(2048, 2048,
                (in, out) -> out.put(media.audio.get(audioFrame++ % media.audio.size()))));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    // Sleeping size * 1000 / 88200 ms paces reads in real time, so a 4410-byte
                    // read blocks for 50 ms; an interrupt only cuts the wait short.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) { }
                // Reports the full size as read without writing to the buffer, so the recorder
                // always gets a full read.
                return size;
            }
        });
    }

    // Queues the next encoded frame (the SPS and PPS first) into the encoder behind the input surface
    static void encodeFrame() {
        // Reads the volatile field once, so the whole call works on one codec even if
        // createInputSurface replaces it in the meantime.
        MediaCodec codec = surfaceCodec;
        int index = codec.dequeueInputBuffer(0);
        // With no free input buffer the swap's frame is dropped; videoFrame is not advanced, so
        // the next swap queues the same frame again.
        if (index < 0) return;
        byte[] data = videoFrame < 0 ? media.videoConfig : media.video.get(videoFrame % media.video.size());
        // Config data gets the codec-config flag; otherwise the low five bits of the fifth byte,
        // read as the H.264 NAL unit type after a four-byte prefix, pick the key-frame flag when
        // they equal 5 (an IDR slice).
        int flags = videoFrame < 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : (data[4] & 0x1F) == 5 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        videoFrame++;
        codec.getInputBuffer(index).put(data);
        // The presentation time is in microseconds, taken from the wall-clock nanoTime.
        codec.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, flags);
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // Each new input surface restarts at the configuration frame, so every encoder session
            // begins with the SPS and PPS.
            surfaceCodec = codec;
            videoFrame = -1;
            // The Surface is kept so the Egl shadow can tell the encoder's window from the
            // preview's by identity.
            return inputSurface = new Surface(new SurfaceTexture(0));
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win, int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, win, attributes, offset);
            // Matches by reference, so only a window surface built on the exact Surface from
            // createInputSurface becomes the encoder surface.
            if (win != null && win == inputSurface) encoderSurface = surface;
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // A swap on the encoder surface stands for one rendered frame and queues one stored
            // frame; the swap always reports success.
            if (surface != null && surface == encoderSurface) encodeFrame();
            else previewSwaps.incrementAndGet();
            return true;
        }
    }

    @Implements(GLES20.class)
    public static class Gles extends ShadowGLES20 {
        @Implementation
        protected static void glShaderSource(int shader, String source) {
            // Only records the source; nothing here compiles it.
            shaders.add(source);
        }
    }
}
