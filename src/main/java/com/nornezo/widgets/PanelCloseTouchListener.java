/*
 * Touch listener that closes its PanelManager's open panel on any touch event and consumes that
 * event by returning true.
 */
package com.nornezo.widgets;

import android.view.MotionEvent;
import android.view.View;

final class PanelCloseTouchListener implements View.OnTouchListener {
    private PanelManager manager;

    PanelCloseTouchListener(PanelManager aManager) {
        manager = aManager;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        manager.close();
        return true;
    }
}
