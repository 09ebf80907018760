package com.welrarex.cell_lab_enzymeglv;

/**
 * Run on the GL thread for every pointer of a MOVE: records the pointer's world position. A cell
 * held by that pointer follows it on the next frame. DOWN samples still pending are used first, so
 * a finger grabs where it landed, not where it has moved to.
 */
public final class QueuedPointerMoveEvent implements Runnable {
    public final MicroscopeGlView view;
    public final int pointerId;
    public final float worldX;
    public final float worldY;

    public QueuedPointerMoveEvent(MicroscopeGlView view, int pointerId, float worldX, float worldY) {
        this.view = view;
        this.pointerId = pointerId;
        this.worldX = worldX;
        this.worldY = worldY;
    }

    @Override
    public final void run() {
        MicroscopeRenderer renderer = view.renderer;
        renderer.consumeSamples();
        // Only the renderer's pointer slots are tracked; other ids are ignored.
        if (pointerId < 0 || pointerId >= renderer.pointerDown.length) {
            return;
        }
        renderer.pointerX[pointerId] = worldX;
        renderer.pointerY[pointerId] = worldY;
    }
}
