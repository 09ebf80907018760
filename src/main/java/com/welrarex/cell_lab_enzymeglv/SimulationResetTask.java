/*
 * Loads an environment into the microscope renderer's world, then posts a DeferredCall to the UI
 * thread. Kind 0 only applies the environment. Any other kind also resets the world and rebuilds
 * its structures and indices when needsRebuild reports it. Each branch clears the renderer's
 * pending flags and world.locked before posting, and the DeferredCall receives this task with kind
 * 14 or 15.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;

/**
 * Loads an environment into the simulation world, then posts a follow-up
 * action to the UI thread.
 */
public final class SimulationResetTask implements Runnable {

    public final int kind;
    public final LabActivity activity;
    public final MicroscopeFragment fragment;
    public final Environment environment;
    public final AlertDialog dialog;
    public final Runnable onDone;

    public SimulationResetTask(LabActivity activity, MicroscopeFragment fragment, Environment environment, AlertDialog dialog, Runnable onDone, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.fragment = fragment;
        this.environment = environment;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MicroscopeRenderer renderer = fragment.microscopeGlView.renderer;
                renderer.world.environmentState.apply(environment);
                renderer.environmentPending = false;
                // The world is unlocked only after the environment has been applied.
                renderer.world.locked = false;
                // DeferredCall receives this task, so it can reach dialog and onDone.
                activity.runOnUiThread(new DeferredCall(this, 14));
                break;
            default:
                renderer = fragment.microscopeGlView.renderer;
                renderer.world.environmentState.apply(environment);
                // The reset runs after the environment is applied, so the reset world starts with
                // the new environment.
                renderer.world.reset();
                if (renderer.world.needsRebuild()) {
                    // Structures are rebuilt before indices, and both only when the world reports
                    // that a rebuild is needed.
                    renderer.world.rebuildStructures();
                    renderer.world.rebuildIndices();
                }
                // resetPending is cleared only in this branch, since only this branch resets the
                // world.
                renderer.resetPending = false;
                renderer.environmentPending = false;
                renderer.world.locked = false;
                activity.runOnUiThread(new DeferredCall(this, 15));
                break;
        }
    }
}
