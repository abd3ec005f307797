/*
 * Slides a view in from the left and back out, while showing the view given to the constructor
 * behind it. The constructor makes that view close the panel when touched. open closes any current
 * panel, shows the constructor's view, makes the incoming view swallow its own touches, and
 * animates its translationX from minus its width to 0. close animates it back to hiddenOffset,
 * hides the constructor's view and resets the static currentPanel.
 */
package com.nornezo.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Set of programmatic animators to show/hide sliding panes
 */

public final class PanelManager {
    public enum TYPE {NONE, TOP, BOTTOM, LEFT, RIGHT}

    /**
     * Static, so it is shared by every instance; close on one instance clears it for all of them.
     */
    public static TYPE currentPanel = TYPE.NONE;
    public boolean skipAnimation;

    private View panel;
    private int hiddenOffset;
    private int shownOffset;
    private View.OnTouchListener closeTouchListener = new PanelCloseTouchListener(this);
    private View.OnTouchListener ignoreTouchListener = new ConsumeTouchListener(this);
    private int animationDuration = 222;
    private View indicator;

    View panelView;

    public PanelManager(int panelType, View view, View handle) {
        panel = view;
        indicator = null;
        panel.setOnTouchListener(closeTouchListener);
    }

    private void animateOffset(int startOffset, int endOffset) {
        ValueAnimator animator = ValueAnimator.ofInt(startOffset, endOffset);
        animator.addUpdateListener(new TranslationXListener(this));
        // A zero duration makes the move a jump; open clears skipAnimation after starting, so one
        // setting covers a single open.
        if (skipAnimation) animator.setDuration(0);
        else animator.setDuration(animationDuration);
        animator.start();
    }

    public final void open(View view) {
        // Closing first lets a second open replace the panel that is showing.
        close();
        panelView = view;
        panelView.setOnTouchListener(ignoreTouchListener);
        panel.setVisibility(View.VISIBLE);
        if (indicator != null) {
            ObjectAnimator rotator = ObjectAnimator.ofFloat(indicator, "rotation", 0f, 90f);
            rotator.setDuration(animationDuration);
            rotator.start();
        }
        currentPanel = TYPE.LEFT;
        // The width is read at open time. A 300 px wide view slides from -300 to 0; a view not yet
        // laid out has width 0 and appears without sliding.
        hiddenOffset = -panelView.getWidth();
        shownOffset = 0;
        animateOffset(hiddenOffset, shownOffset);
        skipAnimation = false;
    }

    public final boolean close() {
        if (currentPanel != TYPE.NONE) {
            if (panelView != null ) {
                ValueAnimator animator;
                if (currentPanel == TYPE.TOP || currentPanel == TYPE.BOTTOM) {
                    animator = ValueAnimator.ofInt(0, 0);
                    animator.addUpdateListener(new TranslationYListener(this));
                } else {
                    // Starts from 0 rather than the current translation. With hiddenOffset -300,
                    // the view runs from 0 to -300 even if opening had not finished.
                    animator = ValueAnimator.ofInt(0, hiddenOffset);
                    animator.addUpdateListener(new TranslationXListener(this));
                }
                if (skipAnimation) animator.setDuration(0);
                else animator.setDuration(animationDuration);
                animator.start();
                // Hidden at once, not when the slide-out ends.
                if (panel != null) panel.setVisibility(View.GONE);
                if (indicator != null) {
                    ObjectAnimator rotator = ObjectAnimator.ofFloat(indicator, "rotation", 90f, 0f);
                    rotator.setDuration(animationDuration);
                    rotator.start();
                }
            }
            currentPanel = TYPE.NONE;
            return true;
        }
        return false;
    }
}
