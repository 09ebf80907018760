package com.welrarex.cell_lab_enzymeglv;

/**
 * Read and update surface of a color picker control.
 */
public interface ColorState
{
    float getHue();
    float getSaturation();
    float getValue();
    int getColor();
    int getBrightness();
    boolean isEnabled();
    void setRgb( float red, float green, float blue );
    void setSize( int width, int height );
}
