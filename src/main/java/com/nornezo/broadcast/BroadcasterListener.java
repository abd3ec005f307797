/*
 * Turns RTMP connection callbacks into Broadcaster state changes and client notifications. Start
 * moves a non-idle engine to streaming. Stop, error and retry each stop the engine and then report
 * a failure, an error or a finish to the client.
 */
package com.nornezo.broadcast;

import com.nornezo.rtmp.RtmpListener;

final class BroadcasterListener implements RtmpListener {
    private Broadcaster broadcaster;

    // Constructor
    BroadcasterListener( final Broadcaster controller ) {
        broadcaster = controller;
        }

    @Override
    public final void onStart() {
        // The state moves to streaming only if no stop arrived while connecting; otherwise it
        // stays idle.
        if ( !broadcaster.isIdle() ) {
             broadcaster.state = 4;
             broadcaster.connectStartMillis = System.currentTimeMillis();
             }
        // Notify client
        if ( broadcaster.listener != null ) broadcaster.listener.onStateChanged();
        }

    @Override
    public final void onStop() {
        // stop sets state 0 when the engine was running, queues the stop action and notifies the
        // client before the failure message is sent.
        broadcaster.stop();
        if ( !broadcaster.isIdle() ) broadcaster.state = 0;

        // Notify client
        if ( broadcaster.listener != null ) broadcaster.listener.onError("Connection failed!\n\n" +
                                                                   "Please check the broadcast parameters.");
        }

    @Override
    public final void onError() {
        broadcaster.stop();
        // Notify client
        if ( broadcaster.listener != null ) broadcaster.listener.onError("Connection error!");
        }

    @Override
    public final void onRetry() {
        // A retry ends the stream and is reported as finished rather than as an error.
        broadcaster.stop();
        // Notify client
        if ( broadcaster.listener != null ) broadcaster.listener.onFinished();
        }
    }
