package com.nornezo;

import nornezo.live.video.stream.youtube.R;

/**
 * Attributes of ToggleImageButton; index 0 is the checked state.
 */
public final class ToggleStyles {
    public static final int[] styleable = R.styleable.ToggleImageButton;
}
