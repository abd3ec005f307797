/*
 * Callback that receives the new state each time ToggleImageButton.setChecked runs.
 */
package com.nornezo.widgets;

public interface OnCheckChangeListener { void onCheckChanged(boolean checked); }
