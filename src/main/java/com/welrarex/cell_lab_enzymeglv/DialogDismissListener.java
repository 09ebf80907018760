package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;
import android.view.View;

/**
 * The kind fixes which runtime type sourceA must have: 0 needs a DialogButtonClickListener whose owner
 * is a StemRandomizePanel, 1 needs a GenomeEditorFragment, and anything else needs a LabActivity. A
 * mismatch throws ClassCastException.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final int kind;

    public final View.OnClickListener sourceA;

    public DialogDismissListener(View.OnClickListener sourceA, int kind) {
        this.kind = kind;
        this.sourceA = sourceA;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
        case 0: {
            DialogButtonClickListener listener = (DialogButtonClickListener) sourceA;
            GenomeEditorFragment fragment = ((StemRandomizePanel) listener.owner).editor;
            Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
            // The flag is derived from segments[12].subtypeCode, where nonzero means active.
            gene.flagX = gene.segments[12].subtypeCode != 0;
            fragment.refreshControlsFromSelectedGene(false, false);
            ((StemRandomizePanel) listener.owner).editor.refreshPreviewAndModeSpinnerColors();
            break;
        }
        case 1: {
            GenomeEditorFragment editor = (GenomeEditorFragment) sourceA;
            // Saved picker state is cleared only when this dialog is still the tracked one and is
            // not being reopened for a configuration change. A dismissal during recreation
            // therefore keeps what the reopen needs.
            if (!editor.reopeningColorPickerForConfiguration && editor.activeColorPickerDialog == dialog) {
                editor.activeColorPickerDialog = null;
                editor.activeColorPickerTitle = null;
                editor.activeColorPickerTarget = null;
            }
            break;
        }
        default: {
            LabActivity activity = (LabActivity) sourceA;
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
