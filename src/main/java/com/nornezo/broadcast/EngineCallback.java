/*
 * Callbacks the broadcast engine uses to report errors, state changes, statistics and completion.
 */
package com.nornezo.broadcast;

public interface EngineCallback {

    void onError(String error);

    void onStateChanged();
    void onStats();
    void onFinished();

}
