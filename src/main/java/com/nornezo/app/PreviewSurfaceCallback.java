/*
 * Passes the preview surface's lifecycle to the Broadcaster singleton. On creation it hands over
 * the holder, on each size change it passes the new width and height, and on destruction it clears
 * the surface. Android calls surfaceChanged after surfaceCreated, so the size arrives once a
 * surface exists.
 */
package com.nornezo.app;

import android.view.SurfaceHolder;

import com.nornezo.broadcast.Broadcaster;

final class PreviewSurfaceCallback implements SurfaceHolder.Callback
{
    PreviewSurfaceCallback(RecordActivity a)
    {
    }

    public final void surfaceChanged(SurfaceHolder holder, int fmt, int width, int height)
    {
        new StringBuilder().append("surfaceChanged fmt=").append(fmt).append(" size=").append(width).append("x").append(height);
        Broadcaster.getInstance().setVideoSize(width, height);
    }

    public final void surfaceCreated(SurfaceHolder holder)
    {
        Broadcaster.getInstance().setSurface(holder);
    }

    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        Broadcaster.getInstance().clearSurface();
    }
}
