/*
 * Callbacks for the start, stop, error and retry events of an RTMP stream.
 */
package com.nornezo.rtmp;

public interface RtmpListener {

    void onStart();

    void onStop();

    void onError();

    void onRetry();

}
