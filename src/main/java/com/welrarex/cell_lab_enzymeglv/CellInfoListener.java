package com.welrarex.cell_lab_enzymeglv;

/**
 * Told about the selected cell so it can show its diagnostics; -1 means no cell is selected.
 */
public interface CellInfoListener {
    void updateCellInfoOverlay(SimulationWorld world, int cellIndex);
}
