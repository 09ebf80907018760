/*
 * Forwards every HSV change from a color wheel to the brightness bar, then runs callbacks[0]; both
 * kinds do the same.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class HsvChangeForwarder implements ColorChangeListener {

    public final int kind;
    public final BrightnessBarView preview;
    /**
     * An array so the callback can be set after this forwarder is built; callbacks[0] must be
     * non-null by the first change.
     */
    public final Runnable[] callbacks;

    public HsvChangeForwarder(BrightnessBarView preview, Runnable[] callbacks, int kind) {
        this.kind = kind;
        this.preview = preview;
        this.callbacks = callbacks;
    }

    @Override
    public final void onColorChanged(float hue, float saturation, float value) {
        switch (kind) {
            case 0:
                // The bar is updated before the callback, so the callback sees the redrawn state.
                preview.setHsv(hue, saturation, value);
                callbacks[0].run();
                break;
            default:
                preview.setHsv(hue, saturation, value);
                callbacks[0].run();
                break;
        }
    }
}
