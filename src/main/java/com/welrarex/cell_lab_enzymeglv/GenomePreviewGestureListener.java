/*
 * Turns touch gestures on a GL surface into work for its renderer. Mode 0 serves the genome
 * preview view and mode 1 a microscope view. Taps are queued with queueEvent as tasks carrying
 * screen coordinates, so the renderer state is changed on the GL thread. Long presses are
 * converted on the UI thread before queueing, and fling velocities are written straight into the
 * renderer from the UI thread. Down and double-tap are consumed in every mode.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class GenomePreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final GLSurfaceView view;
    /**
     * onSingleTapUp treats 0 as the preview and every other value as the microscope, while the
     * other methods treat 1 as the microscope and everything else as the default. A value other
     * than 0 or 1 therefore mixes both behaviours.
     */
    public final int mMode;

    public GenomePreviewGestureListener(GLSurfaceView view, int mode) {
        mMode = mode;
        this.view = view;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        switch (mMode) {
            default:
                return true;

            case 1:
                return true;

        }
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        switch (mMode) {
            default:
                return true;

            case 1:
                return true;

        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        switch (mMode) {
            default:
                return super.onFling(e1, e2, velocityX, velocityY);

            case 1:
                // A fling starting within 200 ms of the view's last recorded touch is dropped but
                // still consumed; for example, one 150 ms after it is ignored.
                if(System.currentTimeMillis() - ((MicroscopeGlView)view).lastTouchTime > 200) {
                    MicroscopeRenderer renderer = ((MicroscopeGlView)view).renderer;
                    // a fling is ignored while any pointer is still down in control mode 1
                    if(renderer.toolMode == 1) {
                        for(int pointer = 0; pointer < MicroscopeRenderer.POINTER_SLOTS; pointer++) {
                            if(renderer.pointerDown[pointer]) {
                                return true;
                            }
                        }
                    }
                    // The velocities are written directly from the UI thread rather than queued
                    // like taps.
                    renderer.flingVelocityX = velocityX;
                    renderer.flingVelocityY = velocityY;
                }
                return true;
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        switch (mMode) {
            default:
                super.onLongPress(e);
                break;

            case 1:
                final MicroscopeGlView microView = (MicroscopeGlView)view;
                // Only tool mode 5 turns a long press into a selection. The world coordinates are
                // computed here, before the task is queued.
                if(microView.renderer.toolMode == 5) {
                    final double worldX = microView.renderer.screenToWorldX(e.getX());
                    final double worldY = microView.renderer.screenToWorldY(e.getY());
                    microView.queueEvent(new CellSelectTask(this, worldX, worldY));
                }
                break;
        }
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        switch (mMode) {
            case 0: {
                float eventX = e.getX();
                float eventY = e.getY();

                GenomePreviewView previewView = (GenomePreviewView) view;
                GestureTapTask renderTask = new GestureTapTask(this, eventX, eventY, 0);
                previewView.queueEvent(renderTask);
                return true;
            }

            default:
                final MicroscopeGlView view = (MicroscopeGlView)this.view;
                final MicroscopeRenderer renderer = view.renderer;
                // In tool mode 1, or while input is locked, taps are consumed without queueing
                // anything.
                if((renderer.toolMode == 1) || renderer.inputLocked) {
                    return true;
                }
                final float eventX = e.getX();
                final float eventY = e.getY();
                // Only raw screen coordinates travel with the task; the conversion to world
                // coordinates happens when it runs on the GL thread.
                view.queueEvent(new GestureTapTask(this, eventX, eventY, 1));

            return true;
        }
    }

}
