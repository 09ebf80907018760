/*
 * Restores a color state when its editing dialog is cancelled without confirmation. The saved RGB
 * and texture values are captured at construction.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;

public final class GenomeEditorCancelListener implements DialogInterface.OnCancelListener {

    /**
     * A one-element array shared with the confirming code, so a later write to okFlags[0] is seen
     * here.
     */
    public final boolean[] okFlags;
    public final GenomeEditorFragment editor;
    public final float savedRed;
    public final float savedGreen;
    public final float savedBlue;
    public final int savedTexture;
    public final int savedDistribution;
    public final ColorState target;

    public GenomeEditorCancelListener(GenomeEditorFragment owner, boolean[] okFlagHolder, ColorState target,
                               float savedRed, float savedGreen, float savedBlue, int savedTexture, int savedDistribution) {
        this.editor = owner;
        this.okFlags = okFlagHolder;
        this.savedRed = savedRed;
        this.savedGreen = savedGreen;
        this.savedBlue = savedBlue;
        this.savedTexture = savedTexture;
        this.savedDistribution = savedDistribution;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        // A true flag means the edit was accepted, and the cancel leaves the new values in place.
        if (!this.okFlags[0]) {
            this.target.setRgb(this.savedRed, this.savedGreen, this.savedBlue);
            this.target.setTexture(this.savedTexture, this.savedDistribution);
            // The controls are reloaded from the restored gene first, then the preview and spinner
            // colors are redrawn.
            this.editor.refreshControlsFromSelectedGene(false, false);
            this.editor.refreshPreviewAndModeSpinnerColors();
        }
    }
}
