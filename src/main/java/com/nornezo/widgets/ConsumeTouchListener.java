/*
 * Swallows every touch event on its view by returning true, so touches go no further.
 */
package com.nornezo.widgets;

import android.view.MotionEvent;
import android.view.View;

final class ConsumeTouchListener implements View.OnTouchListener {
    ConsumeTouchListener(PanelManager panelManager) { }

    @Override
    public final boolean onTouch(View v, MotionEvent event) { return true; }
}
