/*
 * Receives YouTube account results as a YoutubeListener and moves each one onto MainActivity's UI
 * thread by wrapping it in an ActivityResultTask.
 */
package com.nornezo.app;

import android.content.Intent;

import com.nornezo.core.youtube.YoutubeListener;

final class ActivityResultHandler implements YoutubeListener
{
    /**
     * Package-visible so ActivityResultTask can reach the activity through its owner.
     */
    final MainActivity activity;

    ActivityResultHandler(MainActivity a)
    {
        activity = a;
    }

    public final void onActivityResult(int resultCode, Intent data)
    {
        activity.runOnUiThread(new ActivityResultTask(this, resultCode, data));
    }
}
