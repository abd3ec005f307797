/*
 * Stream event callbacks for disconnection, an error with its message, a state change, and new
 * statistics.
 */
package com.nornezo.app;

public interface StreamEventListener
{
    void onDisconnected();
    void onStreamError(String error);
    void onStateChanged();
    void onStats();
}
