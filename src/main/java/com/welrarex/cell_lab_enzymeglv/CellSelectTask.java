/*
 * Makes a tapped cell the genome injector's target when the renderer is in tool mode 5 and no
 * angle edit is already open. It finds the cell under the stored world point and starts the angle
 * edit from the default angle. It then makes that cell the selection, centres the view on it and
 * asks the view callbacks to show the angle editor. The listener's view must be a
 * MicroscopeGlView, because the renderer is read through that cast.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class CellSelectTask implements Runnable {
    public final GenomePreviewGestureListener touchHandler;
    public final double x;
    public final double y;

    public CellSelectTask(GenomePreviewGestureListener touchHandler, double x, double y) {
        this.touchHandler = touchHandler;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        MicroscopeRenderer renderer = ((MicroscopeGlView) touchHandler.view).renderer;
        // The editing flag makes a second tap during an open angle edit do nothing, so the target
        // cannot be switched mid-edit.
        if (renderer.toolMode == 5 && !renderer.injectorAngleEditing) {
            SimulationWorld world = renderer.world;
            int selectedCellIndex = world.findCellAt(x, y);
            // A miss gives a negative index; the upper bound also rejects any index beyond the
            // live cells before the cells array is read.
            if (selectedCellIndex >= 0 && selectedCellIndex < world.cellCount) {
                renderer.injectorAngleEditing = true;
                // Current and start angle both begin at the default, and the edit is marked
                // unconfirmed.
                renderer.injectorAngle = renderer.defaultInjectorAngle;
                renderer.injectorStartAngle = renderer.defaultInjectorAngle;
                renderer.injectorCellIndex = selectedCellIndex;
                renderer.injectorCell = world.cells[selectedCellIndex];
                renderer.injectorAngleConfirmed = false;
                renderer.selectedCellIndex = selectedCellIndex;
                world.clearSelection();
                Cell selectedCell = world.cells[selectedCellIndex];
                // The world selection is cleared first, then this cell alone is marked with state
                // 1.
                selectedCell.selectionState = 1;
                float cellX = (float) selectedCell.positionX;
                float cellY = (float) selectedCell.positionY;
                renderer.focusPoint[0] = cellX;
                renderer.focusPoint[1] = cellY;
                // The focus depth is the cell radius plus 0.01, so a radius of 0.5 gives 0.51.
                renderer.focusPoint[2] = (float) (selectedCell.cellRadius + 0.01);
                renderer.centerX = cellX;
                renderer.centerY = cellY;
                // Both pan velocities are zeroed so no leftover pan motion moves the view away
                // from the cell it was just centred on.
                renderer.panVelocityX = 0.0;
                renderer.panVelocityY = 0.0;
                renderer.updateView();
                MicroscopeViewCallbacks callbacks = renderer.viewCallbacks;
                if (callbacks != null) {
                    // The injector angle is kept in radians, and the editor is given degrees.
                    callbacks.showGenomeInjectorAngleEditor(selectedCellIndex,
                            (float) Math.toDegrees(renderer.injectorAngle));
                }
            }
        }
    }
}
