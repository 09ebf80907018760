package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Bitmap;

/**
 * Queued on the microscope's GL thread to take the micro camera picture: the part of the view
 * inside DishOverlayView's square, handed to ResultRunnable (kind 6) on the UI thread, which saves
 * it as the editor genome's thumbnail.
 */
public final class MicroCameraCaptureTask implements Runnable {
    public final LabActivity activity;
    public final Object editor;
    public final MicroscopeRenderer renderer;

    public MicroCameraCaptureTask(LabActivity activity, Object editor, MicroscopeRenderer renderer) {
        this.activity = activity;
        this.editor = editor;
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        Bitmap full = renderer.captureBitmap();
        Bitmap square = null;
        if (full != null) {
            // The same square DishOverlayView draws: the short edge less an 18dp inset on each side,
            // centred.
            float inset = activity.dp(18.0f);
            int side = (int) Math.max(1.0f, Math.min(full.getWidth() - 2.0f * inset, full.getHeight() - 2.0f * inset));
            int left = (full.getWidth() - side) / 2;
            int top = (full.getHeight() - side) / 2;
            square = Bitmap.createBitmap(full, left, top, side, side);
            if (square != full) {
                full.recycle();
            }
        }
        activity.runOnUiThread(new ResultRunnable(this, square, 6));
    }
}
