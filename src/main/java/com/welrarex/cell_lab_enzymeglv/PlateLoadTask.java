/*
 * Hands a plate load over to the microscope renderer. It stores the stream, the count and a
 * completion callback in the renderer's pending fields and clears plateLoadHandled, leaving the
 * renderer to consume them later.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.LinearLayout;

import java.io.InputStream;

public final class PlateLoadTask implements Runnable {
    public final MicroscopeFragment fragment;
    public final InputStream stream;
    public final int count;
    public final LinearLayout layout;

    public PlateLoadTask(MicroscopeFragment fragment, InputStream stream, int count, LinearLayout layout) {
        this.fragment = fragment;
        this.stream = stream;
        this.count = count;
        this.layout = layout;
    }

    @Override
    public void run() {
        // Queue the stream on the renderer; it is picked up there later
        DeferredCall callback = new DeferredCall(this, 25);
        fragment.microscopeGlView.renderer.pendingPlateLoadCount = count;
        fragment.microscopeGlView.renderer.pendingPlateLoadStream = stream;
        fragment.microscopeGlView.renderer.plateLoadHandled = false;
        // The callback is assigned last, after the stream and count it belongs to.
        fragment.microscopeGlView.renderer.pendingPlateLoadCallback = callback;
    }
}
