/*
 * One OnItemSelectedListener shared by several editor widgets. kind picks both the holder's type
 * and the handling: 0 is a gangliocyte lane row, 1 a triple-spinner row, 2 a parameter row, 3 a
 * stem randomize panel, and any other kind a colour picker layout. The holder is cast to the type
 * its kind implies, so a mismatched pair throws ClassCastException. Kinds 0 to 3 ignore callbacks
 * during control refresh or programmatic selection, write into the selected gene, and then refresh
 * the preview and mode spinner colours.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerChangeListener implements AdapterView.OnItemSelectedListener {
	public final int kind;
	public final Object holder;

	public SpinnerChangeListener(Object holder, int kind) {
		this.kind = kind;
		this.holder = holder;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		switch (kind) {
			case 0: {
				GangliocyteOutputRow row = (GangliocyteOutputRow) holder;
				if (row.fragment.refreshingControls || row.fragment.isProgrammaticSpinnerSelection(parent)) return;
				// A repeat callback with the same gene and position does nothing, while a change
				// of selected gene forces a write even at the same position.
				if (row.lastGeneIndex != row.fragment.selectedGeneIndex || row.lastValue != position) {
					// Clamps to 0..15 before narrowing to short, so position 20 is stored as 15.
					row.fragment.editedGenes[row.fragment.selectedGeneIndex].channels[row.lane].outputLevel = (short) Math.max(0, Math.min(position, 15));
					row.lastGeneIndex = row.fragment.selectedGeneIndex;
					row.lastValue = position;
					row.fragment.refreshGangliocyteLaneRows();
					row.fragment.refreshPreviewAndModeSpinnerColors();
				}
				return;
			}
			case 1: {
				TripleSpinnerRow row = (TripleSpinnerRow) holder;
				if (row.fragment.refreshingControls || row.fragment.isProgrammaticSpinnerSelection(parent)) return;
				Gene gene = row.fragment.editedGenes[row.fragment.selectedGeneIndex];
				// All three spinners are read whichever one fired, so every change rewrites
				// intParams[11], mode and intParams[13] together. Mode is 1-based, so position 0
				// stores 1.
				gene.intParams[11] = row.typeSpinner.getSelectedItemPosition();
				gene.mode = row.modeSpinner.getSelectedItemPosition() + 1;
				gene.intParams[13] = row.subSpinner.getSelectedItemPosition();
				row.fragment.refreshPreviewAndModeSpinnerColors();
				return;
			}
			case 2: {
				ParamSpinnerRow row = (ParamSpinnerRow) holder;
				if (row.fragment.refreshingControls || row.fragment.isProgrammaticSpinnerSelection(parent)) return;
				if (row.lastGeneIndex != row.fragment.selectedGeneIndex || row.lastValue != position) {
					int value = position;
					// Secrocyte parameter 4: positions from 7 on are stored with a shift of 16
					if (row.cellType == CellType.SECROCYTE && row.paramIndex == 4 && value >= 7) {
						// For example, position 6 stays 6, 7 becomes 23, 22 becomes 38, 23 becomes
						// 7 and 30 becomes 14. lastValue keeps the raw position, not the stored
						// value.
						value = value <= 22 ? value + 16 : value - 16;
					}
					row.fragment.editedGenes[row.fragment.selectedGeneIndex].intParams[row.paramIndex] = value;
					row.lastGeneIndex = row.fragment.selectedGeneIndex;
					row.lastValue = position;
					if (row.cellType == CellType.STEMOCYTE
							&& (row.paramIndex == 0 || row.paramIndex == 1)) {
						row.fragment.refreshControlsFromSelectedGene(false, false);
					}
					row.fragment.refreshPreviewAndModeSpinnerColors();
				}
				return;
			}
			case 3: {
				StemRandomizePanel panel = (StemRandomizePanel) holder;
				if (panel.editor.refreshingControls || panel.editor.isProgrammaticSpinnerSelection(parent)) return;
				// Returns early when the gene is unchanged and the spinner that fired already
				// holds its cached position.
				if (panel.cachedGeneIndex == panel.editor.selectedGeneIndex
						&& ((parent == panel.modeSpinnerA && panel.cachedModeA == position)
								|| (parent == panel.modeSpinnerB && panel.cachedModeB == position))) {
					return;
				}
				Gene gene = panel.editor.editedGenes[panel.editor.selectedGeneIndex];
				// Any parent other than modeSpinnerA is treated as spinner B and writes
				// intParams[1].
				if (parent == panel.modeSpinnerA) {
					gene.intParams[0] = position;
					panel.cachedModeA = position;
				} else {
					gene.intParams[1] = position;
					panel.cachedModeB = position;
				}
				panel.cachedGeneIndex = panel.editor.selectedGeneIndex;
				panel.editor.refreshControlsFromSelectedGene(false, false);
				panel.editor.refreshPreviewAndModeSpinnerColors();
				return;
			}
			default: {
				ColorPickerLayout layout = (ColorPickerLayout) holder;
				// This kind checks only the layout's own suppress flag and listener, not the
				// fragment's refresh state.
				if (layout.suppressCallbacks || layout.changeListener == null) {
					return;
				}
				// Both current modes are reported whichever spinner changed.
				layout.changeListener.onPositionChanged(
						layout.getTextureMode(),
						layout.getDistributionMode());
				return;
			}
		}
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {}

}
