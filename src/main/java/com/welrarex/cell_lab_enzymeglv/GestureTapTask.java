/*
 * Runnable that the gesture listener queues onto the GL thread, carrying a tap's screen position.
 * Mode 0 maps the tap to a genome preview cell and selects that cell's gene. Any other mode
 * converts it to microscope world coordinates and flags a pending tap for the renderer. The
 * listener passed in must be a GenomePreviewGestureListener, because run() casts it to reach the
 * view.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.GestureDetector;

public final class GestureTapTask implements Runnable {
    public final GestureDetector.SimpleOnGestureListener mGestureListener;
    public final float mEventX;
    public final float mEventY;
    public final int mMode;

    public GestureTapTask(GestureDetector.SimpleOnGestureListener listener, float eventX, float eventY, int mode) {
        mMode = mode;
        mGestureListener = listener;
        mEventX = eventX;
        mEventY = eventY;
    }

    @Override
    public final void run() {
        switch (mMode) {
            case 0:
                GenomePreviewView view = (GenomePreviewView)((GenomePreviewGestureListener)mGestureListener).view;
                float eventX = mEventX;
                CellRenderer renderer = view.renderer;
                // The world X is stored in renderer.zoomLevel and then read back as the lookup X,
                // so this overwrites whatever that field held before.
                renderer.zoomLevel = renderer.screenToWorldX(eventX);
                double renderY = renderer.screenToWorldY(mEventY);
                SimulationWorld world = renderer.world;
                int cellIdx = world.findCellAt(renderer.zoomLevel, renderY);
                // -1 means no cell lies at that point, and the selection is then left unchanged. A tap
                // before the editor has set the selection changes nothing either.
                if(cellIdx != -1 && renderer.selection != null) {
                    renderer.selection.selectGeneFromPreview(world.cells[cellIdx].currentGeneIndex);
                }
                break;

            default:
                // world coords on GL thread
                MicroscopeRenderer renderer2 = ((MicroscopeGlView)((GenomePreviewGestureListener)mGestureListener).view).renderer;
                renderer2.tapWorldX = renderer2.screenToWorldX(mEventX);
                renderer2.tapWorldY = renderer2.screenToWorldY(mEventY);
                // The flag is set last, after both coordinates, so a reader that checks it finds
                // both values already written.
                renderer2.tapPending = true;
                break;
        }
    }

}
