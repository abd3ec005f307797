/*
 * Turns pinch gestures into step zoom on the Broadcaster. On each scale event it zooms in if the
 * fingers moved apart and out if they moved together. It then shows the current zoom with an "x"
 * suffix in RecordActivity's zoom label.
 */
package com.nornezo.app;

import android.view.ScaleGestureDetector;

import com.nornezo.broadcast.Broadcaster;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
    private float scaleFactor = 1.0f;

    private RecordActivity activity;

    public ZoomScaleListener(RecordActivity a)
    {
        activity = a;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // Returning true accepts the gesture; otherwise the detector would not deliver onScale
        // calls.
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector)
    {
        scaleFactor = detector.getScaleFactor();
        new StringBuilder().append("onScale: ").append(scaleFactor);

        float prevSpan = detector.getPreviousSpan();
        float currSpan = detector.getCurrentSpan();

        // Equal spans change nothing, and the zoom moves by the Broadcaster's own step rather than
        // by the size of the scale factor.
        if(currSpan > prevSpan)
        {
            Broadcaster.getInstance().zoomIn();
        }
        else if(currSpan < prevSpan)
        {
            Broadcaster.getInstance().zoomOut();
        }

        String zoomText = Broadcaster.getInstance().getZoom() + "x";
        activity.zoomView.setText(zoomText);

        new StringBuilder().append("onScale: ").append(Broadcaster.getInstance().getZoom());
        // Returning true marks the event as handled, so the next span comparison is made against
        // this event.
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector)
    {
    }
}
