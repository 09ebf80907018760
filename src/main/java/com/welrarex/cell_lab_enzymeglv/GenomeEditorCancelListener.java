package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;

/**
 * When the dialog is cancelled, restores the color and size captured before it opened.
 */
public final class GenomeEditorCancelListener implements DialogInterface.OnCancelListener {

    public final boolean[] cancelFlags;
    public final GenomeEditorFragment editor;
    public final float savedX;
    public final float savedY;
    public final float savedZ;
    public final int savedFirst;
    public final int savedSecond;
    public final ColorState genome;

    public GenomeEditorCancelListener(GenomeEditorFragment owner, boolean[] okFlagHolder, ColorState cells,
                               float saveX, float saveY, float saveZ, int savedFirstValue, int savedSecondValue) {
        this.editor = owner;
        this.cancelFlags = okFlagHolder;
        this.savedX = saveX;
        this.savedY = saveY;
        this.savedZ = saveZ;
        this.savedFirst = savedFirstValue;
        this.savedSecond = savedSecondValue;
        this.genome = cells;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        // Element 0 is read at cancel time, so code sharing this array can still block the
        // restore. True keeps the edits.
        if (!this.cancelFlags[0]) {
            ColorState genome = this.genome;
            float f = this.savedX;
            float f2 = this.savedY;
            float f3 = this.savedZ;
            genome.setRgb(f, f2, f3);
            int i = this.savedFirst;
            int i2 = this.savedSecond;
            genome.setTexture(i, i2);
            // Controls refresh first, then the preview, so both show the restored values.
            this.editor.refreshControlsFromSelectedGene(false, false);
            this.editor.refreshPreviewAndModeSpinnerColors();
        }
    }
}
