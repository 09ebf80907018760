/*
 * Hands a stream to the renderer as a pending load for a given slot, together with a completion
 * callback. The callback is a DeferredCall of kind 11 that is bound to this task.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;

import java.io.InputStream;

public final class LoadStreamTask implements Runnable {
    public final MicroscopeFragment fragment;
    public final int slot;
    public final InputStream stream;
    public final LabActivity activity;
    public final AlertDialog dialog;

    public LoadStreamTask(MicroscopeFragment fragment, int slot, InputStream stream, LabActivity activity, AlertDialog dialog) {
        this.fragment = fragment;
        this.slot = slot;
        this.stream = stream;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        MicroscopeRenderer renderer = fragment.microscopeGlView.renderer;
        renderer.pendingLoadSlot = slot;
        DeferredCall onComplete = new DeferredCall(this, 11);
        // The id is set to -1 because this load comes from a stream rather than an id, and handled
        // is reset to false so the request counts as new. The callback keeps this task, which
        // gives the completion access to the task's activity and dialog.
        renderer.pendingLoadId = -1;
        renderer.pendingLoadStream = stream;
        renderer.pendingLoadHandled = false;
        renderer.pendingLoadCallback = onComplete;
    }
}
