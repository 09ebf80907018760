package com.welrarex.cell_lab_enzymeglv;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The genome editor's preview of the organism grown from the edited genome. It redraws only on
 * request; every update is queued to the renderer and followed by a render request. One finger
 * pans, two fingers pinch-zoom, and a tap selects the mode of the cell under it.
 */
public final class GenomePreviewView extends GLSurfaceView {
    public final CellRenderer renderer;
    public final GestureDetector gestureDetector;
    public float lastX;
    public float lastY;
    public float lastSpan;
    public int lastPointerCount;

    public GenomePreviewView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        renderer = new CellRenderer(context);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        renderer.attachHeadlessDriver(this);
        gestureDetector = new GestureDetector(context, new GenomePreviewGestureListener(this, 0));
        lastPointerCount = -1;
    }

    /**
     * Events go to the renderer's own queue, which the next frame runs in order; the render
     * request makes sure that frame comes.
     */
    @Override
    public void queueEvent(Runnable event) {
        renderer.queuedEvents.add(event);
        requestRender();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        float x = event.getX();
        float y = event.getY();
        float span = 0.0F;
        if (pointerCount >= 2) {
            float dx = event.getX(1) - x;
            float dy = event.getY(1) - y;
            span = (float) Math.sqrt(dx * dx + dy * dy);
            x = (x + event.getX(1)) / 2.0F;
            y = (y + event.getY(1)) / 2.0F;
        }
        // A move pans only when the pointer count matches the previous event, so adding or lifting
        // a finger causes no jump.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pointerCount == lastPointerCount) {
            final float panX = x - lastX;
            final float panY = y - lastY;
            final float zoomFactor = pointerCount >= 2 && lastSpan > 0.0F && span > 0.0F ? span / lastSpan : 1.0F;
            queueEvent(new Runnable() {
                public void run() {
                    renderer.panView(panX, panY);
                    if (zoomFactor != 1.0F) {
                        // The preview zoom stays between 0.1 and 40.
                        renderer.zoom = Math.max(0.1F, Math.min(40.0F, renderer.zoom * zoomFactor));
                        renderer.updateView();
                        renderer.viewDirty = false;
                    }
                }
            });
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        lastPointerCount = event.getActionMasked() == MotionEvent.ACTION_UP ? -1 : pointerCount;
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
