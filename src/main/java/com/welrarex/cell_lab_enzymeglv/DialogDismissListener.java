/*
 * Handles a dialog closing in a way chosen by kind. Kind 0 recomputes a flag on the genome
 * editor's selected gene and refreshes the editor. Kind 1 and every other kind drop the color
 * picker state that the editor or the activity keeps for its active dialog.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;
import android.view.View;

/**
 * The kind fixes which runtime type source must have: 0 needs a DialogButtonClickListener whose owner
 * is a StemRandomizePanel, 1 needs a GenomeEditorFragment, and anything else needs a LabActivity. A
 * mismatch throws ClassCastException.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final int kind;

    public final View.OnClickListener source;

    public DialogDismissListener(View.OnClickListener source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
        case 0: {
            DialogButtonClickListener listener = (DialogButtonClickListener) source;
            GenomeEditorFragment fragment = ((StemRandomizePanel) listener.owner).editor;
            // selectedGeneIndex must index editedGenes, and the gene must have at least 13
            // segments, or an array index exception is thrown before anything is refreshed.
            Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
            // The flag is derived from segments[12].subtypeCode, where nonzero means active.
            gene.flagX = gene.segments[12].subtypeCode != 0;
            fragment.refreshControlsFromSelectedGene(false, false);
            ((StemRandomizePanel) listener.owner).editor.refreshPreviewAndModeSpinnerColors();
            break;
        }
        case 1: {
            GenomeEditorFragment editor = (GenomeEditorFragment) source;
            // State is cleared only while this dialog is still the active one, so a late dismissal
            // of a replaced dialog leaves its successor's fields alone; nothing is cleared while
            // the reopen flag is set.
            if (!editor.reopeningColorPickerForConfiguration && editor.activeColorPickerDialog == dialog) {
                editor.activeColorPickerDialog = null;
                editor.activeColorPickerTitle = null;
                editor.activeColorPickerTarget = null;
            }
            break;
        }
        default: {
            LabActivity activity = (LabActivity) source;
            if (!activity.reopeningEnvironmentColorPickerForConfiguration && activity.activeEnvironmentColorPickerDialog == dialog) {
                activity.activeEnvironmentColorPickerDialog = null;
                activity.activeEnvironmentColorPickerTitle = null;
                activity.activeEnvironmentColorPickerPreferenceKey = null;
                activity.activeEnvironmentColorPickerSwatch = null;
            }
            break;
        }
        }
    }
}
