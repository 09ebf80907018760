/*
 * Lists what the microscope view asks of its host: open the injector angle editor, update zoom,
 * lens, camera and cell-info displays, and report two yes-or-no settings, on top of the callbacks
 * inherited from CellInfoListener.
 */
package com.welrarex.cell_lab_enzymeglv;

// Callbacks from the microscope view to its host.
public interface MicroscopeViewCallbacks extends CellInfoListener {
    void showGenomeInjectorAngleEditor(int cellIndex, float angleDegrees);
    void forwardWorldUpdateToActivity(SimulationWorld world);
    void updateZoomLabel(float zoom);
    void animateEyepieceLensSwap(int direction);
    void updateMicroCameraZoomFraction(float fraction);
    boolean isCellInfoOverlayPinned();
    boolean isDiagnosticsCameraLockEnabled();
    void updateCellInfoOverlay(SimulationWorld world, int cellSlot);
    /**
     * The camera is given as a center point plus the visible width and height in world units.
     */
    void updateEyepieceCamera(float centerX, float centerY, float worldWidth, float worldHeight);
}
