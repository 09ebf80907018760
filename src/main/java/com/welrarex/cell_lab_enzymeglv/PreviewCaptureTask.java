/*
 * Captures a bitmap from the genome preview renderer on whatever thread runs this task, then posts
 * a ResultRunnable with that bitmap to the UI thread. run itself reads none of label, zoom or
 * onDone; the ResultRunnable receives this task and can read them there.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Captures a bitmap from the genome preview and hands it to the UI thread.
 */
public final class PreviewCaptureTask implements Runnable {

    public final GenomeEditorFragment fragment;
    public final Activity activity;
    public final String label;
    public final float zoom;
    public final Runnable onDone;

    public PreviewCaptureTask(GenomeEditorFragment fragment, Activity activity, String label, float zoom, Runnable onDone) {
        this.fragment = fragment;
        this.activity = activity;
        this.label = label;
        this.zoom = zoom;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        Bitmap bitmap = fragment.genomePreviewView.renderer.captureBitmap();
        // ResultRunnable is built with this task, the bitmap and kind 4.
        activity.runOnUiThread(new ResultRunnable(this, bitmap, 4));
    }
}
