/*
 * Animator update listener that sets the vertical translation of the manager's panelView to each
 * animated int value, reading panelView on every frame.
 */
package com.nornezo.widgets;

import android.animation.ValueAnimator;

final class TranslationYListener implements ValueAnimator.AnimatorUpdateListener {
    private PanelManager manager;

    TranslationYListener(PanelManager aManager) { manager = aManager; }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        int y = (int) animation.getAnimatedValue();
        manager.panelView.setTranslationY(y);
    }
}
