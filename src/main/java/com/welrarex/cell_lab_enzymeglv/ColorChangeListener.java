/*
 * Callback that receives the hue, saturation and value picked on the wheel.
 */
package com.welrarex.cell_lab_enzymeglv;

public interface ColorChangeListener {
	public abstract void onColorChanged(float h, float s, float v);
}
