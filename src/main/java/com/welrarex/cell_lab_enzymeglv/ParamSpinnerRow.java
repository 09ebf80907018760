/*
 * Shows one integer parameter of the gene selected in the editor as an underlined, clickable label
 * on the left and a spinner of labels on the right. The spinner is only filled once createView has
 * built it. refreshView reads editedGenes[selectedGeneIndex] and hides the row for genes of
 * another type. Otherwise it selects the matching spinner position through
 * setSpinnerSelectionFromModel.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

/**
 * Spinner row for one int parameter of the selected gene, intParams[paramIndex]. Writes go through
 * SpinnerChangeListener kind 2; secrocyte parameter 4 is stored shifted there and read back with
 * the inverse shift here.
 */
public final class ParamSpinnerRow extends LaneRow {
	public final GenomeEditorFragment fragment;
	public final int paramIndex;
	public final String[] labels;
	public Spinner spinner;
	/**
	 * Gene index and spinner position last pushed from the model, both -1 until the first visible
	 * refresh.
	 */
	public int lastGeneIndex = -1;
	public int lastValue = -1;

	public ParamSpinnerRow(GenomeEditorFragment fragment, String title, String tip, int paramIndex, CellType cellType, String[] labels) {
		super(title, tip, -1, cellType, -1);
		this.fragment = fragment;
		this.paramIndex = paramIndex;
		this.labels = labels;
		// The tip passed to the constructor is replaced by the shared type-selector tip.
		this.tip = fragment.getActivity().getString(R.string.tip_type_selector);
	}

	/** The spinner position of a stored value: the inverse of the secrocyte shift of SpinnerChangeListener. */
	public static int positionForValue(CellType cellType, int paramIndex, int value) {
		// Values below 7 are not moved, so 3 shows at 3, while stored 30 shows at 14 and stored 10
		// at 26.
		if (cellType == CellType.SECROCYTE && paramIndex == 4 && value >= 7) {
			// Stored 23..38 shows at 7..22, stored 7..22 at 23..38.
			return value >= 23 ? value - 16 : value + 16;
		}
		return value;
	}

	@Override
	public final RelativeLayout createView() {
		rowView = new RelativeLayout(fragment.getActivity());
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row spans the width and wraps its
		// height.
		rowView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
		rowView.setGravity(Gravity.CENTER_VERTICAL);
		label = new TextView(fragment.getActivity());
		label.setText(title + ":");
		label.setClickable(true);
		label.setOnClickListener(fragment);
		label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		spinner = new Spinner(fragment.getActivity());
		spinner.setAdapter(new ArrayAdapter<String>(fragment.getActivity(), R.layout.spinner_item, labels));
		fragment.bindSpinnerUserInput(spinner);
		spinner.setOnItemSelectedListener(new SpinnerChangeListener(this, 2));
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(-2, -2);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rowView.addView(label, labelParams);
		RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(-2, -2);
		spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rowView.addView(spinner, spinnerParams);
		return rowView;
	}

	@Override
	public final void refreshView() {
		Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
		// A null cellType shows the row for genes of every type.
		boolean visible = cellType == null || gene.type == cellType;
		if (rowView != null) {
			rowView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		// Before createView or while hidden, only the visibility is updated.
		if (spinner == null || !visible) {
			return;
		}
		// The position is clamped to the labels, so with 5 labels a stored 9 selects 4 and a
		// negative value selects 0.
		int position = Math.max(0, Math.min(positionForValue(cellType, paramIndex, gene.intParams[paramIndex]), labels.length - 1));
		lastGeneIndex = fragment.selectedGeneIndex;
		lastValue = position;
		fragment.setSpinnerSelectionFromModel(spinner, position, true);
	}
}
