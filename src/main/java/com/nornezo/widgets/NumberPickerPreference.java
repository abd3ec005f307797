/*
 * Preference that edits a non-negative integer with a NumberPicker in its dialog and persists it.
 * onCreateDialogView builds the picker inside a centered FrameLayout, and onBindDialogView loads
 * the current value into it. onDialogClosed reads the value back and saves it only on a positive
 * result that the change listener accepts. The starting value comes from the persisted int or from
 * the XML default read by onGetDefaultValue.
 */
package com.nornezo.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.NumberPicker;

public final class NumberPickerPreference extends DialogPreference {
    private int value;
    private NumberPicker picker;

    /**
     * Keeps the field and the persisted value in step; value is assigned nowhere else.
     */
    private void saveValue(int aValue) {
        this.value = aValue;
        persistInt(value);
    }

    public final int getValue() { return value; }

    @Override
    protected final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The range runs from 0 to Integer.MAX_VALUE with no wrapping, so scrolling stops at both
        // ends.
        picker.setMinValue(0);
        picker.setMaxValue(Integer.MAX_VALUE);
        picker.setWrapSelectorWheel(false);
        picker.setValue(value);
    }

    @Override
    protected final View onCreateDialogView() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);
        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);
        return dialogView;
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus commits any number still being typed in the picker's text field
            // before getValue reads it.
            picker.clearFocus();
            int newValue = picker.getValue();
            if (callChangeListener(newValue)) saveValue(newValue);
        }
    }

    @Override
    protected final Object onGetDefaultValue(TypedArray array, int index) {
        return array.getInt(index, 0);
    }

    @Override
    protected final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The cast relies on onGetDefaultValue having returned an int, which is 0 when the
        // attribute is absent.
        saveValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
