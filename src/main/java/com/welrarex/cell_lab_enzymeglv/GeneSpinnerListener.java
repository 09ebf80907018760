/*
 * Writes a spinner choice into the selected gene under edit: kind 0 stores the position as
 * generation, and any other kind stores a remapped cycleTime. Callbacks that arrive while the
 * fragment refreshes its controls, or from a programmatic selection, are ignored so that
 * model-driven updates do not write back.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.AdapterView;

public final class GeneSpinnerListener implements AdapterView.OnItemSelectedListener {
	public final int kind;
	public final GenomeEditorFragment fragment;

	public GeneSpinnerListener(GenomeEditorFragment fragment, int kind) {
		this.kind = kind;
		this.fragment = fragment;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		if (fragment.refreshingControls || fragment.isProgrammaticSpinnerSelection(parent)) return;
		switch (kind) {
			case 0:
				fragment.editedGenes[fragment.selectedGeneIndex].generation = position;
				return;
			// For example, position 0 stays 0, 5 becomes 21, 16 becomes 32, 17 becomes 1 and 20
			// becomes 4.
			default:
				// Positions 1..16 are stored shifted up by 16, later positions shifted down by 16
				fragment.editedGenes[fragment.selectedGeneIndex].cycleTime =
						position == 0 ? 0 : position <= 16 ? 16 + position : position - 16;
				return;
		}
	}

	@Override
	public final void onNothingSelected(AdapterView parent) { }
}
