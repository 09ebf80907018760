package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;

/**
 * OK button handler that applies the chosen color, texture and distribution, then
 * refreshes the genome editor.
 */
public final class GeneEditConfirmListener implements DialogInterface.OnClickListener {
    public final GenomeEditorFragment fragment;
    public final ColorState target;
    public final float red;
    public final float green;
    public final float blue;
    public final int texture;
    public final int distribution;

    /**
     * The values are captured when the dialog is built, so later edits do not change what OK
     * applies.
     */
    public GeneEditConfirmListener(GenomeEditorFragment fragment, ColorState target, float red, float green, float blue,
                            int texture, int distribution) {
        this.fragment = fragment;
        this.target = target;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.texture = texture;
        this.distribution = distribution;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The target is updated before the refresh so the controls and preview read the new color
        // and texture.
        target.setRgb(red, green, blue);
        target.setTexture(texture, distribution);
        fragment.refreshControlsFromSelectedGene(false, false);
        fragment.refreshPreviewAndModeSpinnerColors();
    }
}
