/*
 * Animator update listener that sets the horizontal translation of the manager's panelView to each
 * animated int value, reading panelView on every frame.
 */
package com.nornezo.widgets;

import android.animation.ValueAnimator;

final class TranslationXListener implements ValueAnimator.AnimatorUpdateListener {
    private PanelManager manager;

    TranslationXListener(PanelManager aManager) { manager = aManager; }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        int x = (int) animation.getAnimatedValue();
        manager.panelView.setTranslationX(x);
    }
}
