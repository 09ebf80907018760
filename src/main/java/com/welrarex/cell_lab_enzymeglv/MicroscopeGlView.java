/*
 * Displays the microscope through OpenGL ES 2 with continuous rendering and turns touches into two
 * kinds of work. Each pointer down, move, up or cancel is converted to world coordinates and
 * queued as a runnable on the renderer's own event list. Panning and pinch-zoom, by contrast, call
 * the renderer directly using screen deltas from the previous event's position, pointer count and
 * pinch span. A table of held pointers records fingers pressed on a cell in tool mode 1, which
 * stops panning while they are down. Each event then also goes to a gesture detector that uses a
 * GenomePreviewGestureListener of kind 1.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class MicroscopeGlView extends GLSurfaceView {
    public final MicroscopeRenderer renderer;
    /**
     * Screen position of pointer 0 in the previous event, used as the base for one-finger pan
     * deltas.
     */
    public float lastX;
    public float lastY;
    /**
     * Midpoint of pointers 0 and 1 in the last two-finger event.
     */
    public float lastPinchX;
    public float lastPinchY;
    public final MicroscopeFragment fragment;
    public long lastTouchTime;
    /**
     * Starts at -1 so the first move after creation cannot match a pointer count and pan from
     * stale positions.
     */
    public int lastPointerCount;
    /**
     * Distance between pointers 0 and 1 in the last two-finger event; the next one divides by it
     * to get the zoom ratio.
     */
    public float lastPinchSpan;
    /**
     * With magnifying lenses on, this is set after one zoom step and cleared whenever the pointer
     * count is not two, so each pinch gives at most one step.
     */
    public boolean zoomStepPending;
    /**
     * Running sum of the log span ratios in lens mode, emptied after each step and whenever a
     * pinch ends.
     */
    public double pinchLogAccum;
    public final GestureDetector gestureDetector;
    /**
     * Number of true entries in pointerHeld, kept equal to it by setPointerHeld and by the full
     * resets.
     */
    public int heldCount;
    /**
     * Indexed by pointer id; setPointerHeld ignores ids outside these 32 slots.
     */
    public final boolean[] pointerHeld;

    public MicroscopeGlView(double dishRadius, int challengeId, Activity activity,
                     LabCallbacks callbacks, MicroscopeFragment fragment,
                     SimulationWorld world) {
        super(activity);
        setEGLContextClientVersion(2);
        // Requests 8 bits each for red, green and blue, no alpha, a 16-bit depth buffer and no
        // stencil.
        setEGLConfigChooser(8, 8, 8, 0, 16, 0);

        renderer = new MicroscopeRenderer(dishRadius, challengeId, activity,
                callbacks, fragment, world);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);

        this.fragment = fragment;
        zoomStepPending = false;
        pinchLogAccum = 0.0;
        lastPointerCount = -1;
        pointerHeld = new boolean[32];
        heldCount = 0;
        gestureDetector = new GestureDetector(activity, new GenomePreviewGestureListener(this, 1));
        lastTouchTime = System.currentTimeMillis();
        renderer.attachHeadlessDriver(this);
    }

    /**
     * Events go to the renderer's queue, which each frame runs in order before its own work.
     */
    @Override
    public void queueEvent(Runnable event) {
        renderer.queuedEvents.add(event);
    }

    /**
     * The size reaches the renderer here too, so touches map right before any GL surface exists.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderer.surfaceWidth = w;
        renderer.surfaceHeight = h;
        renderer.updateView();
    }

    public final void setPointerHeld(int pointerId, boolean held) {
        if (pointerId < 0 || pointerId >= pointerHeld.length) return;
        // Returning when nothing changes means a repeated call cannot count the same pointer
        // twice.
        if (pointerHeld[pointerId] == held) return;
        pointerHeld[pointerId] = held;
        heldCount += held ? 1 : -1;
        // The clamp keeps the count at zero or above even if a release arrives for an untracked
        // pointer.
        if (heldCount < 0) heldCount = 0;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        int actionIndex = event.getActionIndex();
        int actionMasked = event.getActionMasked();
        final MicroscopeRenderer renderer = this.renderer;

        // Forward pointer events to the GL thread in world coordinates
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int pointerId = event.getPointerId(actionIndex);
                float screenX = event.getX(actionIndex);
                float screenY = event.getY(actionIndex);
                // Conversion happens here, on the event's thread, with the view as it stands when
                // the touch arrives.
                float worldX = (float) renderer.screenToWorldX(screenX);
                float worldY = (float) renderer.screenToWorldY(screenY);
                boolean isSingleDown = event.getActionMasked() == MotionEvent.ACTION_DOWN;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // A first finger starts a new gesture, so holds left over from an unfinished
                    // one are cleared.
                    for (int i = 0; i < pointerHeld.length; i++) pointerHeld[i] = false;
                    heldCount = 0;
                }
                // A pointer that lands on a cell in mode 1 holds it instead of panning
                boolean canHoldToPlace = (renderer.toolMode == 1 && renderer.world.findCellAt((double) worldX, (double) worldY) != -1);
                setPointerHeld(pointerId, canHoldToPlace);
                queueEvent(new DeferredSampleRecorder(this, pointerId, worldX, worldY, isSingleDown));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Every pointer's position is queued on each move, not only the one that moved.
                for (int i = 0; i < pointerCount; i++) {
                    int pointerId = event.getPointerId(i);
                    float screenX = event.getX(i);
                    float screenY = event.getY(i);
                    final float worldX = (float) renderer.screenToWorldX(screenX);
                    final float worldY = (float) renderer.screenToWorldY(screenY);
                    queueEvent(new QueuedPointerMoveEvent(this, pointerId, worldX, worldY));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerId = event.getPointerId(actionIndex);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    for (int i = 0; i < pointerHeld.length; i++) pointerHeld[i] = false;
                    heldCount = 0;
                } else {
                    setPointerHeld(pointerId, false);
                }
                // Kind 0 marks a normal release; cancel below queues kind 1 for every pointer
                // still in the event.
                queueEvent(new QueuedPointerUpEvent(this, pointerId, 0));
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                for (int i = 0; i < pointerHeld.length; i++) pointerHeld[i] = false;
                heldCount = 0;
                for (int i = 0; i < pointerCount; i++) {
                    int pointerId = event.getPointerId(i);
                    queueEvent(new QueuedPointerUpEvent(this, pointerId, 1));
                }
                break;
            }
        }

        // Without an index these read pointer 0.
        float screenCenterX = event.getX();
        float screenCenterY = event.getY();
        float newPinchX = -1.0f;
        float newPinchY = -1.0f;
        float newPinchSpan = -1.0f;

        // Three fingers still measure the pinch from pointers 0 and 1 only. Example: pointers at
        // (100,100) and (400,500) give dx 300, dy 400, span 500 and midpoint (250,300).
        if (event.getPointerCount() == 2 || event.getPointerCount() == 3) {
            float secondX = event.getX(1);
            float secondY = event.getY(1);
            float dx = secondX - screenCenterX;
            float dy = secondY - screenCenterY;
            newPinchSpan = (float) Math.sqrt(dx * dx + dy * dy);
            newPinchX = (screenCenterX + secondX) / 2.0f;
            newPinchY = (screenCenterY + secondY) / 2.0f;
        }

        // One finger pans; two fingers pan and pinch-zoom
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // Panning needs the same pointer count in the previous event, so no delta is taken
                // against a position from another finger layout.
                if (event.getPointerCount() == 1 && lastPointerCount == 1 &&
                        (renderer.toolMode != 1 || heldCount == 0)) {
                    renderer.pan(screenCenterX - lastX, screenCenterY - lastY);
                }
                if (event.getPointerCount() == 2 && lastPointerCount == 2 &&
                        (renderer.toolMode != 1 || heldCount == 0)) {
                    renderer.pan(newPinchX - lastPinchX, newPinchY - lastPinchY);
                    lastPinchX = newPinchX;
                    lastPinchY = newPinchY;

                    // The previous event had two pointers, so lastPinchSpan was set from it below.
                    float spanRatio = newPinchSpan / lastPinchSpan;
                    lastTouchTime = System.currentTimeMillis();
                    double logRatio = Math.log(spanRatio);

                    if (CellLabUtils.isMagnifyingLensesEnabled(renderer.activity)) {
                        // Lenses zoom in fixed steps, one per pinch gesture
                        if (!zoomStepPending && Math.abs(logRatio) < 0.7) {
                            pinchLogAccum += logRatio;
                            if (Math.abs(pinchLogAccum) >= 0.13) {
                                float zoomFactor = pinchLogAccum > 0.0 ? 1.12f : 0.88f;
                                renderer.zoomAt(zoomFactor, newPinchX, newPinchY);
                                pinchLogAccum = 0.0;
                                zoomStepPending = true;
                            }
                        }
                    } else if (Math.abs(logRatio) < 0.3) {
                        renderer.zoomAt(spanRatio, newPinchX, newPinchY);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                fragment.updateZoomLabel(-1.0f);
                // Lifting the last finger ends the pinch, so the lens step and its sum reset.
                zoomStepPending = false;
                pinchLogAccum = 0.0;
                break;
            }
        }

        // Any event without exactly two pointers ends the lens step, so a new pinch can step
        // again.
        if (event.getPointerCount() != 2) {
            zoomStepPending = false;
            pinchLogAccum = 0.0;
        }
        // Stored only for two-pointer events, so these always hold the last two-finger layout.
        if (event.getPointerCount() == 2) {
            lastPinchX = newPinchX;
            lastPinchY = newPinchY;
            lastPinchSpan = newPinchSpan;
        }
        lastX = screenCenterX;
        lastY = screenCenterY;
        lastPointerCount = event.getPointerCount();
        // The detector runs after the view's own handling, and returning true claims every touch.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
