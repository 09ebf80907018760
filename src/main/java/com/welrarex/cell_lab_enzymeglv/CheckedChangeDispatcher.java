/*
 * Routes checkbox changes to one of four handlers picked by kind; target must be the class that
 * kind casts to, or the cast throws.
 */
package com.welrarex.cell_lab_enzymeglv;

/**
 * Forwards android.widget.CompoundButton.OnCheckedChangeListener.onCheckedChanged calls to the handler
 * selected by {@code kind}.
 */
public final class CheckedChangeDispatcher implements android.widget.CompoundButton.OnCheckedChangeListener {
	public final int kind;
	public final Object target;

	public CheckedChangeDispatcher(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onCheckedChanged(android.widget.CompoundButton compoundButton, boolean isChecked) {
		switch (kind) {
		case 0: {
			CheckBoxGeneRow r = (CheckBoxGeneRow) target;
			// Skips changes caused by the editor setting checks itself while it refreshes
			// controls.
			if (!r.fragment.refreshingControls) {
				r.fragment.editedGenes[r.fragment.selectedGeneIndex].targetColorOnly = isChecked;
				r.fragment.refreshPreviewAndModeSpinnerColors();
			}
			break;
		}
		case 1: {
			StemRandomizePanel panel = (StemRandomizePanel) target;
			if (!panel.editor.refreshingControls) {
				panel.editor.editedGenes[panel.editor.selectedGeneIndex].randomizeOn = isChecked;
				// Other controls are reread from the gene so they reflect the new randomize state.
				panel.editor.refreshControlsFromSelectedGene(false, false);
				panel.editor.refreshPreviewAndModeSpinnerColors();
			}
			break;
		}
		case 2: {
			((LabActivity) target).setSimulationStatsVisible(isChecked);
			break;
		}
		// Every kind other than 0, 1 and 2 lands here.
		default: {
			((TickedSeekBar) target).setTicksVisible(isChecked);
			break;
		}
		}
	}
}
