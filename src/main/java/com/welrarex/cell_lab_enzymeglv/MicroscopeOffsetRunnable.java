/*
 * Delivers three floats, fixed when the object is built, to the renderer's applyOffset; every kind
 * makes the same call.
 */
package com.welrarex.cell_lab_enzymeglv;

// Passes three values to the microscope renderer on the GL thread.
public final class MicroscopeOffsetRunnable implements Runnable {

    public final int kind;
    public final MicroscopeFragment fragment;
    public final float x;
    public final float y;
    public final float z;

    public MicroscopeOffsetRunnable(MicroscopeFragment fragment, float x, float y, float z, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.x = x;
        this.y = y;
        this.z = z;
    }
    @Override public final void run() {
        switch (kind) {
            // The renderer is reached through the fragment's GL view only when run() executes, so
            // that view must exist by then.
            case 0 -> fragment.microscopeGlView.renderer.applyOffset(x, y, z);
            default -> fragment.microscopeGlView.renderer.applyOffset(x, y, z);
        }
    }
}
