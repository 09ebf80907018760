package com.welrarex.cell_lab_enzymeglv;

/**
 * Run on the GL thread when a pointer lifts (kind 0) or the gesture is cancelled (kind 1): the
 * pointer lets go of any cell it holds. DOWN samples still pending are used first, so a quick tap
 * still acts; a cancel drops them instead, so a cancelled gesture performs no tool action.
 */
public final class QueuedPointerUpEvent implements Runnable {
    public final MicroscopeGlView view;
    public final int pointerId;
    public final int kind;

    public QueuedPointerUpEvent(MicroscopeGlView view, int pointerId, int kind) {
        this.view = view;
        this.pointerId = pointerId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MicroscopeRenderer renderer = view.renderer;
        if (kind == 1) {
            renderer.sampleCount = 0;
        } else {
            renderer.consumeSamples();
        }
        if (pointerId < 0 || pointerId >= renderer.pointerDown.length) {
            return;
        }
        renderer.pointerDown[pointerId] = false;
        renderer.heldCellIndex[pointerId] = -1;
    }
}
