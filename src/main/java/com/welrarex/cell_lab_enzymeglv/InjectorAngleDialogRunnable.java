/*
 * Holds an injector index and an angle from construction time, so the call to
 * openGenomeInjectorAngleDialog can run later as a Runnable.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class InjectorAngleDialogRunnable implements Runnable {
    public final MicroscopeFragment fragment;
    public final int injectorIndex;
    public final float angle;

    public InjectorAngleDialogRunnable(MicroscopeFragment fragment, int injectorIndex, float angle) {
        this.fragment = fragment;
        this.injectorIndex = injectorIndex;
        this.angle = angle;
    }

    @Override
    public final void run() {
        fragment.openGenomeInjectorAngleDialog(injectorIndex, angle);
    }
}
