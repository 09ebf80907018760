/*
 * Opens a single-choice dialog of view modes with the row for the current mode preselected. The
 * chosen row is handled by DialogChoiceListener kind 0, which writes the mode back into
 * currentMode, saves it and runs onChosen.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.view.View;

import com.massivemistakes.hydralab.dev.R;

// Opens the load browser view-mode picker.
public final class ViewModeClickListener implements View.OnClickListener {

    public final GenomeEditorFragment fragment;
    /**
     * A one-element array shared with the caller, so the choice made in the dialog reaches the
     * caller without a return value.
     */
    public final int[] currentMode;
    public final int[] viewModes;
    public final String[] viewModeLabels;
    public final GenomeLoadBrowser onChosen;

    public ViewModeClickListener(GenomeEditorFragment fragment, int[] currentMode, int[] viewModes, String[] viewModeLabels, GenomeLoadBrowser onChosen) {
        this.fragment = fragment;
        this.currentMode = currentMode;
        this.viewModes = viewModes;
        this.viewModeLabels = viewModeLabels;
        this.onChosen = onChosen;
    }
    @Override public final void onClick(View v) {
        // Converts the stored mode value back to a row index within viewModes; the click handler
        // reads viewModes[row], so labels and modes must be in the same order.
        int selected = fragment.loadViewModeIndex(currentMode[0], viewModes);
        new AlertDialog.Builder(fragment.getActivity())
            .setTitle(R.string.hydra_save_view_button)
            .setSingleChoiceItems(viewModeLabels, selected, new DialogChoiceListener(this, 0))
            .show();
    }
}
