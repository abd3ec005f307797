/*
 * Image button that keeps a checked state, flips it on each click and draws a rounded background
 * to show that state. Every state change passes through setChecked, which notifies the optional
 * OnCheckChangeListener and redraws. When checked, onDraw paints a gray rounded rectangle with a
 * lighter inner fill; when unchecked, it paints a white outline. It then lets ImageButton draw the
 * image on top.
 */
package com.nornezo.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import nornezo.live.video.stream.youtube.R;

public class ToggleImageButton extends ImageButton implements Checkable {
    private OnCheckChangeListener checkListener;
    private boolean checked;

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs during construction, before a listener can be set, so the initial setChecked
        // notifies no one.
        readAttributes(attrs);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        // The checked attribute is the initial state, false if absent.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleImageButton);
        setChecked(array.getBoolean(R.styleable.ToggleImageButton_checked, false));
        array.recycle();
    }

    public final void setCheckListener(OnCheckChangeListener listener) { checkListener = listener; }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int canvasHeight = getHeight();
        int canvasWidth = getWidth();
        // Integer division: a width of 48 gives a corner radius of 9, not 9.6.
        float roundness = canvasWidth / 5;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (isChecked()) {
            paint.setStyle(Paint.Style.FILL);
            RectF rect = new RectF(0, 0, canvasWidth, canvasHeight);
            paint.setColor(Color.GRAY);
            canvas.drawRoundRect(rect, roundness, roundness, paint);
            // The 4 px inset leaves a 4 px gray border around the light gray fill.
            rect = new RectF( 4, 4, canvasWidth - 4, canvasHeight - 4 );
            paint.setColor(Color.LTGRAY);
            canvas.drawRoundRect(rect, roundness, roundness, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is centered on the rectangle's edge, so half of the 4 px line lies
            // outside the view.
            paint.setStrokeWidth(4);
            RectF rect = new RectF(0, 0, canvasWidth, canvasHeight);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rect, roundness, roundness, paint);
        }

        // Called last so the image is drawn over the background.
        super.onDraw(canvas);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means an OnClickListener already sees the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // The listener fires on every call, even when the state does not change.
        if (checkListener != null) checkListener.onCheckChanged(checked);
        invalidate();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
