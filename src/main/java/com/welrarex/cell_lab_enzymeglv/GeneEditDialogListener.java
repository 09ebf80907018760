/*
 * Handles a pick from a gene-mode action dialog, aimed at one target gene of a
 * GenomeEditorFragment. Choice 0 resets that gene to its defaults. Choice 1 copies the editor's
 * selected gene into it and keeps the target's own initial-mode flag. Choice 2 adds a mode based
 * on it. Any later choice removes it, but only when confirmRemove is set. After choices 0 and 1
 * the editor reloads its controls from the selected gene and refreshes the preview and spinner
 * colours, so the screen matches the edited data.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;
import android.widget.Spinner;

public final class GeneEditDialogListener implements DialogInterface.OnClickListener {
    public final Spinner spinner;
    public final int position;
    public final boolean confirmRemove;
    public final String modeName;
    public final int geneIndex;
    public final GenomeEditorFragment fragment;

    public GeneEditDialogListener(GenomeEditorFragment fragment, int geneIndex, Spinner spinner, int position, boolean confirmRemove, String modeName) {
        this.fragment = fragment;
        this.geneIndex = geneIndex;
        this.spinner = spinner;
        this.position = position;
        this.confirmRemove = confirmRemove;
        this.modeName = modeName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GenomeEditorFragment frag = fragment;
        final int index = geneIndex;
        if (which == 0) {
            frag.resetGeneToDefault(index);
            frag.refreshControlsFromSelectedGene(true, true);
            frag.refreshPreviewAndModeSpinnerColors();
        } else if (which == 1) {
            // copyFrom overwrites initialMode, so the target's own flag is saved and put back.
            boolean keepQ = frag.editedGenes[index].initialMode;
            frag.editedGenes[index].copyFrom(frag.editedGenes[frag.selectedGeneIndex]);
            frag.editedGenes[index].initialMode = keepQ;
            frag.refreshControlsFromSelectedGene(true, true);
            frag.refreshPreviewAndModeSpinnerColors();
        } else if (which == 2) {
            frag.addGeneModeFromIndex(index, false);
            if (spinner != null) {
                // Posting makes the follow-up, DeferredCall code 4, run after this click handler
                // returns; when no spinner was given, this step is skipped.
                spinner.post(new DeferredCall(this, 4));
            }
        } else if (confirmRemove) {
            frag.confirmRemoveGeneMode(index, modeName);
        }
    }
}
