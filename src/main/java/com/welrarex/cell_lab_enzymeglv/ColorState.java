/*
 * Contract for reading and setting an RGB color, a texture with its distribution, and an enabled
 * flag.
 */
package com.welrarex.cell_lab_enzymeglv;

public interface ColorState
{
    float getGreen();
    float getBlue();
    float getRed();
    int getTexture();
    int getDistribution();
    boolean isEnabled();
    void setRgb( float red, float green, float blue );
    void setTexture( int texture, int distribution );
}
