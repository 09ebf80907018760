/*
 * Handles the OK button of a SignalValueDialog. It saves the dialog's inputs into the selected
 * gene's segment for the dialog's lane, closes the dialog, and refreshes the lane row and the
 * preview. Both modes run the same steps.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;

public final class OkClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SignalValueDialog dialog;
    public final LaneSliderRow row;

    public OkClickListener(SignalValueDialog dialog, LaneSliderRow row, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.row = row;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (mode == 0) {
            // The four number fields are committed first, and then the dialog's state is written
            // into segment e. The refresh calls after cancel redraw from that updated data.
            SpatialRecord e = dialog.owner.editorFragment.editedGenes[dialog.owner.editorFragment.selectedGeneIndex].segments[dialog.sliderRow.laneIndex];
            dialog.owner.editorFragment.commitDialogNumberInputs(dialog.fixedInput, dialog.aInput, dialog.bInput, dialog.cInput);
            SignalValueDialog.saveToGene(dialog, e);
            dialogInterface.cancel();
            row.refreshView();
            dialog.owner.editorFragment.refreshPreviewAndModeSpinnerColors();
            // The delayed action runs only for a type-0 segment near x = 8, y = -1. For example,
            // posX 8.2 with posY -1.1 passes, while posX 8.3 fails because it is 0.3 away.
            if (e.typeCode == 0 && Math.abs(e.posX - 8f) < 0.25 && Math.abs(e.posY + 1f) < 0.15) {
                CellLabUtils.runAfterHalfSecond(dialog.owner.editorFragment.getActivity(), 3, 2);
            }
            return;
        }
        SpatialRecord e = dialog.owner.editorFragment.editedGenes[dialog.owner.editorFragment.selectedGeneIndex].segments[dialog.sliderRow.laneIndex];
        dialog.owner.editorFragment.commitDialogNumberInputs(dialog.fixedInput, dialog.aInput, dialog.bInput, dialog.cInput);
        SignalValueDialog.saveToGene(dialog, e);
        dialogInterface.cancel();
        row.refreshView();
        dialog.owner.editorFragment.refreshPreviewAndModeSpinnerColors();
        if (e.typeCode == 0 && Math.abs(e.posX - 8f) < 0.25 && Math.abs(e.posY + 1f) < 0.15) {
            CellLabUtils.runAfterHalfSecond(dialog.owner.editorFragment.getActivity(), 3, 2);
        }
    }
}
