/*
 * Tracks stream statistics and steers the video encoder bitrate. The engine thread calls reset
 * when a stream starts and update about once a second; update derives duration and throughput from
 * the RTMP byte counter, then picks a new target from the send queue trend, and setBitrate clamps
 * it and pushes only real changes to the running encoder.
 */
package com.nornezo.broadcast;

import android.media.MediaCodec;
import android.os.Bundle;

//---------------------------------------------------------------------
// Stream statistics and the bitrate control of the video encoder.

public final class Controller {

    private Broadcaster broadcaster;

    // Seconds streamed, bits per second and bytes sent over RTMP
    public long duration;
    public double bitrate;
    public double bytesSent;

    private long lastTime;
    private int lastQueueSize;

    Controller( final Broadcaster engine ) {
        broadcaster = engine;
        }

    void reset() {
        duration = 0;
        bitrate = 0;
        bytesSent = 0;
        lastTime = 0;
        lastQueueSize = 0;
        }

    /**
     * Called about once a second while streaming. The encoder bitrate goes down by a fifth while
     * the RTMP queue grows and up by a tenth while it stays empty, within the limits of the
     * resolution.
     */
    void update() {
        if ( broadcaster.rtmper == null ) return;
        final long now = System.currentTimeMillis();
        final long bytes = broadcaster.rtmper.getBytesSent();
        duration = ( now - broadcaster.connectStartMillis ) / 1000;
        // The first call only stores a baseline because lastTime is 0; after that, 250000 bytes
        // over 1000 ms gives 250000 * 8000 / 1000 = 2,000,000 bits per second.
        if ( lastTime > 0 && now > lastTime ) bitrate = ( bytes - bytesSent ) * 8000.0 / ( now - lastTime );
        bytesSent = bytes;
        lastTime = now;

        final int queueSize = broadcaster.getQueueSize();
        int target = broadcaster.bitrate;
        // From 2,000,000 a growing queue gives 1,600,000 and an empty one 2,200,000; a queue that
        // holds steady above zero keeps the current target.
        if ( queueSize > lastQueueSize ) target -= target / 5;
        else if ( queueSize == 0 ) target += target / 10;
        lastQueueSize = queueSize;
        setBitrate( target );
        }

    // Clamps the bitrate to the resolution's limits and hands a change to the encoder
    void setBitrate( int target ) {
        target = Math.max( broadcaster.getMinBitrate(), Math.min( broadcaster.getMaxBitrate(), target ) );
        if ( target == broadcaster.bitrate ) return;
        broadcaster.bitrate = target;
        final MediaCodec codec = broadcaster.videoCodec;
        if ( codec != null ) {
             final Bundle params = new Bundle();
             params.putInt( MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, target );
             codec.setParameters( params );
             }
        }
    }
