/*
 * Wraps a MediaMuxer that writes an MPEG-4 file for Track. open must come first; each add method
 * records the index the muxer assigns, canStart starts the muxer once both indices exist, and only
 * then may samples be written under those indices. A failed sample write returns false instead of
 * throwing, and stop releases the muxer even when stopping it throws.
 */
package com.nornezo.broadcast;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MPEG-4 writer for Track: both tracks are added first, then the muxer starts and takes samples.
 */
final class Muxer {
    private MediaMuxer muxer;
    /**
     * -1 marks a track not added yet; canStart requires both to be at least 0.
     */
    private int audioTrack = -1, videoTrack = -1;
    private boolean started;

    final void open(String path) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    final int addAudioTrack(MediaFormat format) {
        audioTrack = muxer.addTrack(format);
        return audioTrack;
    }

    final int addVideoTrack(MediaFormat format) {
        videoTrack = muxer.addTrack(format);
        return videoTrack;
    }

    // Starts the muxer once both tracks are added
    final boolean canStart() {
        if (!started && audioTrack >= 0 && videoTrack >= 0) {
            muxer.start();
            started = true;
        }
        return started;
    }

    final boolean writeAudioSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        return write(audioTrack, data, info);
    }

    final boolean writeVideoSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        return write(videoTrack, data, info);
    }

    private boolean write(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        try {
            muxer.writeSampleData(track, data, info);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    final void stop() {
        try {
            if (started) muxer.stop();
        } finally {
            muxer.release();
        }
    }
}
