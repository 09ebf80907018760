package com.welrarex.cell_lab_enzymeglv;

/**
 * The value is 1 at the top of the brightness bar and 0 at the bottom.
 */
public interface FloatValueListener {
    /** Called when the user drags to a new 0..1 value. */
    void onValueChanged(float value);
}
