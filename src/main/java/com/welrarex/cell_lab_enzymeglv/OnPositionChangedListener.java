/*
 * Callback receiving a new hue and saturation, as ints, when a position changes.
 */
package com.welrarex.cell_lab_enzymeglv;

public interface OnPositionChangedListener
{
    void onPositionChanged( int hue, int saturation );
}
