package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;

/**
 * OK button handler that applies the chosen color and size values, then
 * refreshes the genome editor.
 */
public final class GeneEditConfirmListener implements DialogInterface.OnClickListener {
    public final GenomeEditorFragment fragment;
    public final ColorState gene;
    public final float red;
    public final float green;
    public final float blue;
    public final int index;
    public final int length;

    /**
     * The values are captured when the dialog is built, so later edits do not change what OK
     * applies.
     */
    public GeneEditConfirmListener(GenomeEditorFragment fragment, ColorState gene, float red, float green, float blue,
                            int index, int length) {
        this.fragment = fragment;
        this.gene = gene;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.index = index;
        this.length = length;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The gene is updated before the refresh so the controls and preview read the new color
        // and size.
        gene.setRgb(red, green, blue);
        gene.setTexture(index, length);
        fragment.refreshControlsFromSelectedGene(false, false);
        fragment.refreshPreviewAndModeSpinnerColors();
    }
}
