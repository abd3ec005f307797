/*
 * StreamFetchWorker calls this on its worker thread, not on the main thread.
 */
package com.nornezo.core.youtube;

import android.content.Intent;

/**
 * Result of going live: 0 done (a stream URL exists, or none on failure), 1 the consent intent to
 * start, 2 the channel is not enabled for live streaming.
 */
public interface YoutubeListener
{
    void onActivityResult(int resultCode, Intent data);
}
