/*
 * Declares the hooks a lab host supplies to the simulation and rendering side: access to the
 * active environment and the editor's genes, injector tool state, sound playback, stats logging,
 * challenge info updates, camera zoom reporting and opening a log directory.
 */
package com.welrarex.cell_lab_enzymeglv;

public interface LabCallbacks {
    void logWorldStatsIfEnabled(SimulationWorld world);
    Environment getActiveEnvironment();
    boolean isColorInjectorToolActive();
    void openColorInjectorPalette();
    int getColorInjectorColor();
    int getColorInjectorTextureStyle();
    void onSignalInjectorSelectionChanged(int selectionIndex, boolean selected);
    boolean areSoundEffectsEnabled();
    void playSoundEffect(short effect);
    void playSplitSoundAtVolume(float volume);
    Gene[] getEditorGenesForRenderer();
    void updateSampleOrChallengeInfo(SimulationWorld world, boolean evaluate);
    void updateMicroCameraZoomFraction(float zoomFraction);
    void openLogDirectory(java.io.File directory);
}
