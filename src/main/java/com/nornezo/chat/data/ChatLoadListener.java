/*
 * Callback interface that receives the numeric outcome of one chat load.
 */
package com.nornezo.chat.data;

/**
 * Result of a chat load: 0 loaded, 2 failed.
 */
public interface ChatLoadListener
{
    void onLoadResult(int result);
}
