/*
 * A vertical brightness slider for an HSV color. It draws a gradient from the fully bright color
 * of the current hue and saturation at the top down to black at the bottom, with a marker line at
 * the current value. setHsv stores clamped values and requests a redraw, and onDraw reuses the
 * cached gradient shader until the vertical bounds, hue or saturation change. Touches map the
 * finger's y position to a value from 1 at the top to 0 at the bottom and report it to the
 * FloatValueListener.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

public final class BrightnessBarView extends View {
    public float hue;
    public FloatValueListener valueListener;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float saturation = 1f;
    public float value = 1f;
    /**
     * Cache keys for the gradient shader: NaN compares unequal to every float, so the first draw
     * always rebuilds the shader.
     */
    public float lastHue = Float.NaN;
    public float lastSaturation = Float.NaN;
    public int lastTop = Integer.MIN_VALUE;
    public int lastBottom = Integer.MIN_VALUE;

    public BrightnessBarView(Activity activity) {
        super(activity);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3f);
        strokePaint.setColor(Color.BLACK);
        setMinimumWidth(36);
        setMinimumHeight(220);
    }

    public final void setHsv(float hue, float saturation, float value) {
        this.hue = hue;
        // Saturation and value are clamped to 0..1; hue is stored as given and passed straight to
        // Color.HSVToColor.
        this.saturation = Math.max(0f, Math.min(1f, saturation));
        this.value = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    @Override
    public final void onDraw(Canvas c) {
        super.onDraw(c);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        // Rebuild the gradient only when the bounds or color changed.
        if (fillPaint.getShader() == null
                || lastTop != top
                || lastBottom != bottom
                || lastHue != hue
                || lastSaturation != saturation) {
            // Brightness is fixed at 1 here because the gradient itself supplies the dark end, so
            // a change of value alone moves the marker without rebuilding the shader.
            int fullBright = Color.HSVToColor(new float[]{hue, saturation, 1f});
            fillPaint.setShader(new LinearGradient(
                    0f, top, 0f, bottom, fullBright, Color.BLACK, Shader.TileMode.CLAMP));
            lastHue = hue;
            lastSaturation = saturation;
            lastTop = top;
            lastBottom = bottom;
        }
        c.drawRect(left, top, right, bottom, fillPaint);
        // Value 1 maps to the top edge and 0 to the bottom, e.g. top 0, bottom 200, value 0.25
        // gives y = 0 + 200 * 0.75 = 150.
        float y = top + (bottom - top) * (1f - value);
        c.drawLine(left - 4f, y, right + 4f, y, strokePaint);
        strokePaint.setColor(Color.WHITE);
        c.drawLine(left - 2f, y + 2f, right + 2f, y + 2f, strokePaint);
        // The stroke color is reset to black so the next draw starts from the same state the
        // constructor set.
        strokePaint.setColor(Color.BLACK);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is used whatever its mode, raised to at least the minimum of 36 by 220 set
        // in the constructor.
        int width = Math.max(getMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
        int height = Math.max(getMinimumHeight(), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float y = event.getY();
            int top = getPaddingTop();
            int bottom = getHeight() - getPaddingBottom();
            // Guards the division below against a zero or negative content height.
            if (bottom > top) {
                // Example: top 10, bottom 210, y 60 gives 50 / 200 = 0.25, which is inverted to
                // value 0.75; a finger dragged past either edge clamps to 0 or 1.
                value = Math.max(0f, Math.min(1f,(y - top) / (float) (bottom - top)));
                value = 1f - value;
                invalidate();
                if (valueListener != null) {
                    valueListener.onValueChanged(value);
                }
            }
        }
        // Consuming every event, including the initial ACTION_DOWN, keeps the following
        // ACTION_MOVE events coming to this view.
        return true;
    }

    public void setOnValueChangedListener(FloatValueListener listener) {
        valueListener = listener;
    }
}
