package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Bitmap;

/**
 * Captures the plate from the microscope renderer on the GL thread and hands it to the UI thread,
 * where ResultRunnable kind 5 calls host.savePlateThumbnail.
 */
public final class PlateThumbnailSaver implements Runnable {

    public final LabActivity host;
    public final MicroscopeRenderer renderer;

    public PlateThumbnailSaver(LabActivity host, MicroscopeRenderer renderer) {
        this.host = host;
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        // Views may only be touched on the UI thread, so the bitmap is posted there.
        Bitmap bitmap = renderer.captureBitmap();
        host.runOnUiThread(new ResultRunnable(this, bitmap, 5));
    }
}
