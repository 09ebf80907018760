/*
 * Routes clicks from the microscope screen's controls to MicroscopeFragment, which holds all the
 * state read and written here. The mode given at construction picks the action: 0 is the
 * diagnostics pin checkbox, 1 is the camera lock checkbox, 2 closes the genome injector controls,
 * 3 flips the signal injector's sign, and any other mode opens the color injector palette.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

public final class ControlClickListener implements View.OnClickListener {
    public final int mode;
    public final MicroscopeFragment fragment;

    public ControlClickListener(MicroscopeFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (mode == 0) {
            fragment.diagnosticsOverlayPinned = fragment.diagnosticsPinCheckBox.isChecked();
            // Pinning the overlay turns camera lock off in both the field and its checkbox, so the
            // two are not left on together. The null check lets this run before the lock checkbox
            // exists.
            if (fragment.diagnosticsOverlayPinned) {
                fragment.diagnosticsCameraLockEnabled = false;
                if (fragment.diagnosticsCameraLockCheckBox != null) {
                    fragment.diagnosticsCameraLockCheckBox.setChecked(false);
                }
            }
            // On unpin, the follow-up work is queued on the GL view rather than run here on the UI
            // thread. It is skipped while the GL view does not exist.
            if (!fragment.diagnosticsOverlayPinned && fragment.microscopeGlView != null) {
                fragment.microscopeGlView.queueEvent(new DeferredCall(this, 26));
            }
            fragment.updateDiagnosticsOverlayVisibility();
            return;
        }
        if (mode == 1) {
            fragment.diagnosticsCameraLockEnabled = fragment.diagnosticsCameraLockCheckBox.isChecked();
            return;
        }
        if (mode == 2) {
            fragment.dismissGenomeInjectorControls(true);
            return;
        }
        if (mode == 3) {
            fragment.signalInjectorSelectedPositive = !fragment.signalInjectorSelectedPositive;
            fragment.refreshSignalInjectorSelector();
            fragment.activityCallbacks.onSignalInjectorSelectionChanged(fragment.signalInjectorSelectedChannel, fragment.signalInjectorSelectedPositive);
            return;
        }
        fragment.activityCallbacks.openColorInjectorPalette();
    }
}
