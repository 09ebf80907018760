/*
 * Carries a brightness-bar drag back to the color wheel: the new value is written into the wheel,
 * the bar is redrawn with the wheel's hue and saturation and the new value, and callbacks[0] runs.
 * Both kinds behave the same.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class HsvValueListener implements FloatValueListener {

    public final int kind;
    public final ColorWheelView model;
    public final BrightnessBarView preview;
    public final Runnable[] callbacks;

    public HsvValueListener(ColorWheelView model, BrightnessBarView preview, Runnable[] callbacks, int kind) {
        this.kind = kind;
        this.model = model;
        this.preview = preview;
        this.callbacks = callbacks;
    }

    @Override
    public final void onValueChanged(float value) {
        switch (kind) {
            case 0:
                // The wheel is updated first so the callback reads the new value from it.
                model.setValue(value);
                // The dragged value is passed on directly; hue and saturation come from the wheel
                // because the bar only reports value.
                preview.setHsv(model.getHue(), model.getSaturation(), value);
                callbacks[0].run();
                break;
            default:
                model.setValue(value);
                preview.setHsv(model.getHue(), model.getSaturation(), value);
                callbacks[0].run();
                break;
        }
    }
}
