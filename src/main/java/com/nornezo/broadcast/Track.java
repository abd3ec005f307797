/*
 * Buffers encoded audio and video samples and writes them to a muxer on its own thread, then
 * settles the output file. attach opens the muxer on a ".temp" file beside the target.
 * addAudioTrack and addVideoTrack register the formats and start this thread once the muxer
 * reports it can start. Encoder output is copied into pooled frames by writeAudioSample and
 * writeVideoSample, and run drains that queue into the muxer every few milliseconds under a shared
 * lock. detach stops the loop, flushes what is left, and then either renames the temp file to the
 * target or deletes it.
 */
package com.nornezo.broadcast;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.nornezo.Util;
import com.nornezo.buffer.Frame;
import com.nornezo.buffer.FramePool;

import java.io.File;
import java.nio.ByteBuffer;

public final class Track extends Thread {

    private Broadcaster engine;

    /**
     * Guards track registration and every muxer write, so a write never sees a track index while
     * it is still being assigned.
     */
    private Object lock = new Object();

    /**
     * Both flags are volatile because detach and run execute on different threads.
     */
    private volatile boolean stopped = false;
    private volatile boolean finished = false;

    private Muxer muxer;
    /**
     * Stays -1 until the muxer registers the track, so frames cannot be routed to a track that has
     * not been registered.
     */
    private int audioTrackIndex = -1;
    private int videoTrackIndex = -1;

    public Track(Broadcaster engine) {
        this.engine = engine;
    }

    private File outputFile;
    private File tempFile;

    public final void attach(File file) {

        // A fresh pool per attachment, so frames queued for an earlier file are not carried over.
        bufferPool = new FramePool();

        this.outputFile = file;

        String temp_name = outputFile.getPath();
        // The ".temp" name replaces the text after the last dot. For example "/x/rec.mp4" becomes
        // "/x/rec.temp". With no dot, or a dot only at index 0, ".temp" is appended to the whole
        // path, so "video" becomes "video.temp".
        int dot_pos = temp_name.lastIndexOf('.');
        if (dot_pos<=0) dot_pos = temp_name.length();
        temp_name = temp_name.substring(0, dot_pos) + ".temp";

        tempFile = new File(temp_name);
        try {
            muxer = new Muxer();
            muxer.open(tempFile.getPath());
        } catch (Exception ex) {
            new StringBuilder(" *** ex_Entrack_attach ").append(ex.getMessage());
        }

    }

    public final void addAudioTrack(MediaFormat audioFormat) {

        if ((muxer != null) && (audioFormat != null))
        try {
            if (!engine.isStopping()) {

                synchronized(lock) {
                    // A negative index from the muxer is reported to the engine as a muxer error.
                    // The track is still marked ready below unless the engine is stopping.
                    audioTrackIndex = muxer.addAudioTrack(audioFormat);
                    if (audioTrackIndex < 0) engine.setError(Util.muxerError(audioTrackIndex));
                }

            }

            if (!engine.isStopping()) {
                audioReady = true;
                // The thread is started only when the muxer says it can start, so a single
                // registered track does not start writing.
                startIfReady();
            }

        } catch (Exception ex) {
            new StringBuilder(" ***_ex Tracker addAudioTrack ").append(ex.getMessage());
        }
    }

    public final void addVideoTrack(MediaFormat videoFormat) {

        if ((muxer != null))
        try {
            if (!engine.isStopping()) {

                synchronized(lock) {
                    videoTrackIndex = muxer.addVideoTrack(videoFormat);
                    if (videoTrackIndex < 0) engine.setError(Util.muxerError(videoTrackIndex));
                }

            }

            if (!engine.isStopping()) {
                videoReady = true;
                startIfReady();
            }

        } catch (Exception ex) {
            new StringBuilder("addVideoTrack ").append(ex.getMessage());
        }
    }

    /**
     * Counts video samples accepted into the queue; detach keeps the file only if this reaches 22.
     */
    private int videoSampleCount;

    private long audioBytes;
    private long videoBytes;

    private volatile boolean audioReady;
    private volatile boolean videoReady;

    private void startIfReady() {
        if (muxer.canStart()) {

            start();

        }
    }

    public final void writeAudioSample(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        // Audio is dropped until the first video frame has set engine.lastFrameTime, so the file
        // starts on video.
        if (0L != engine.lastFrameTime)
                {

            queueForTrack(audioTrackIndex, encodedData, bufferInfo);

            audioBytes += bufferInfo.size;
            new StringBuilder("  Entrack_writeAudioSample:").append(bufferInfo.presentationTimeUs / 1000);

        }
    }

    public final void writeVideoSample(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        if (videoReady && audioReady) {

            // the first video sample written must be a key frame
            if ((0L != engine.lastFrameTime) || ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0))
                {

                queueForTrack(videoTrackIndex, encodedData, bufferInfo);

                videoSampleCount += 1;
                videoBytes += bufferInfo.size;
                // Converts microseconds to milliseconds, so a timestamp of 2,000,000 µs is stored
                // as 2000.
                engine.lastUpdateTime = bufferInfo.presentationTimeUs / 1000;

                // Records the first written video frame's time, which also opens the gate for
                // audio samples.
                if (0L == engine.lastFrameTime)
                    engine.lastFrameTime = engine.lastUpdateTime;

                new StringBuilder("  Entrack_writeVideoSample:").append(bufferInfo.presentationTimeUs / 1000);
            }
        }
    }

    private FramePool bufferPool = new FramePool();

    /**
     * Runs on the encoder's thread. It only copies data into a pooled frame, leaving the slow
     * muxer write to run().
     */
    private void queueForTrack(int track, ByteBuffer sourceBytes, MediaCodec.BufferInfo sourceInfo) {

        long msBegin = System.currentTimeMillis();

        try {

            Frame frame = bufferPool.acquire(sourceInfo.size);

            frame.track = track;

            // Offset is 0 because the bytes are copied to the start of the frame's own buffer.
            frame.info.set(0, sourceInfo.size, sourceInfo.presentationTimeUs, sourceInfo.flags);

            // Rewinding makes the copy start at index 0 of the source, whatever position the
            // encoder left it at.
            sourceBytes.rewind();

            frame.data.clear();
            frame.data.put(sourceBytes);
            // flip limits the frame data to the copied bytes and positions it for reading by the
            // muxer.
            frame.data.flip();

            bufferPool.enqueue(frame);

        } catch (Exception ex) {
            new StringBuilder(" *** ex_queueForTrack ").append(ex.getMessage());
        }

        long msQueued = System.currentTimeMillis() - msBegin;

        if (msQueued > 11) {
            new StringBuilder("### long queueForTrack ").append(msQueued);
        }

    }

    /**
     * Drains every queued frame. Each one is routed by its track index to the matching muxer call
     * and then returned to the pool for reuse.
     */
    private void pullQueue() {

        while (bufferPool.queuedCount() > 0) {

            long msBegin = System.currentTimeMillis();

            Frame frame = bufferPool.takeQueued();

            if (frame != null) {
                synchronized (lock) {

                    boolean writeResult = false;

                    if (frame.track == videoTrackIndex) {
                        // Any nonzero flag value is treated as a sync frame here, but only to
                        // build the trace message.
                        if (frame.info.flags > 0)
                        {
                            new StringBuilder("pullQueue: sync frame - ").append(frame.info.presentationTimeUs / 1000);
                        }

                        writeResult = muxer.writeVideoSample(frame.data, frame.info);

                    } else
                    if (frame.track == audioTrackIndex) {

                        writeResult = muxer.writeAudioSample(frame.data, frame.info);

                    }

                    // A failed write, or a frame whose index matches neither track, is reported as
                    // muxer error -12.
                    if (!writeResult) {
                        engine.setError(Util.muxerError(-12));
                    }

                }

            }

            bufferPool.release(frame);

            long msWrite = System.currentTimeMillis() - msBegin;
            if (msWrite > 55) {
                new StringBuilder("### long writeSampleData ").append(msWrite);
            }

        }

    }

    public final void detach() {

        stopped=true;

        try {

            // Waits 99 ms so the run loop can see the stopped flag and leave before this thread
            // flushes the rest of the queue.
            sleep(99);

            pullQueue(); // flush remaining

            if (muxer != null) {

                // The muxer is stopped before the temp file is renamed or deleted.
                muxer.stop();

                // keep the recording only if it has enough video samples
                if (!engine.isStopping() && (videoSampleCount >= 22)) {
                    // The recording is kept only when the engine is not stopping and at least 22
                    // video samples were queued. Otherwise the temp file is removed.
                    tempFile.renameTo(outputFile);
                } else
                    tempFile.delete();

                if (bufferPool != null) {
                    bufferPool.logStats();
                }
            }

        } catch (Exception ex) {
            new StringBuilder(" *** ex_Entrack_detach ").append(ex.getMessage());
        }

    }

    /**
     * Starts at 0, so the first loop pass flushes immediately.
     */
    private long msFlushed;

    @Override
    public final void run() {

        try {

            while (true) {

                // Sleeping 1 ms per pass keeps the loop from spinning while still checking the
                // stop flag often.
                sleep(1);

                if (stopped) break;

                // Flushes only when more than 5 ms have passed since the last flush, which groups
                // queued frames into fewer drains.
                if ((System.currentTimeMillis() - msFlushed) > 5) {
                    msFlushed = System.currentTimeMillis();
                    pullQueue();
                }
            }

        } catch (Exception ex) {
            new StringBuilder(" *** ex_Entrack_run: ").append(ex.getMessage());
        }

        // Set after the loop ends, whether it stopped normally or through an exception.
        finished = true;
    }
}
