/*
 * Builds and refreshes a genome-editor row that shows a tappable title above three equal-width
 * spinners. Each spinner reports selections through a SpinnerChangeListener of kind 1. The
 * spinners exist only after createView has run; before that, refreshView does nothing beyond
 * setting visibility. refreshView reads the selected gene from the fragment and pushes its values
 * into the spinners, clamping each index to range. It replaces the third spinner's adapter when
 * the number of mode labels changes.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

/**
 * Three spinners edited together (SpinnerChangeListener kind 1): a signal input into
 * intParams[11], the condition into gene.mode (1 or 2) and a mode into intParams[13].
 */
public final class TripleSpinnerRow extends LaneRow {
	public final GenomeEditorFragment fragment;
	public Spinner typeSpinner;
	public Spinner modeSpinner;
	public Spinner subSpinner;
	public String[] modeLabels;

	public TripleSpinnerRow(GenomeEditorFragment fragment, String title, String tip, CellType cellType) {
		super(title, tip, -1, cellType, -1);
		this.fragment = fragment;
		// The tip passed to the constructor is overwritten by the shared type-selector tip.
		this.tip = fragment.getActivity().getString(R.string.tip_type_selector);
		// These labels are kept so that refreshView can tell when their count changes.
		this.modeLabels = fragment.buildModeLabels(false);
	}

	@Override
	public final RelativeLayout createView() {
		rowView = new RelativeLayout(fragment.getActivity());
		// The row takes the full width and the height of its content (-1 is MATCH_PARENT, -2
		// WRAP_CONTENT).
		rowView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
		rowView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout wrap = new LinearLayout(fragment.getActivity());
		wrap.setOrientation(LinearLayout.VERTICAL);
		label = new TextView(fragment.getActivity());
		label.setText(title + ":");
		label.setClickable(true);
		// Tapping the underlined title is handled by the fragment's own click handler.
		label.setOnClickListener(fragment);
		label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		wrap.addView(label, new LinearLayout.LayoutParams(-2, -2));
		LinearLayout spinners = new LinearLayout(fragment.getActivity());
		spinners.setOrientation(LinearLayout.HORIZONTAL);
		typeSpinner = new Spinner(fragment.getActivity());
		typeSpinner.setAdapter(new ArrayAdapter<String>(fragment.getActivity(), R.layout.spinner_item, fragment.signalInputLabels()));
		modeSpinner = new Spinner(fragment.getActivity());
		modeSpinner.setAdapter(new ArrayAdapter<String>(fragment.getActivity(), R.layout.spinner_item, fragment.getResources().getStringArray(R.array.ge_mode_switch_conditions)));
		subSpinner = new Spinner(fragment.getActivity());
		subSpinner.setAdapter(fragment.createModeSpinnerAdapter(modeLabels));
		Spinner[] all = new Spinner[] { typeSpinner, modeSpinner, subSpinner };
		for (Spinner spinner : all) {
			fragment.bindSpinnerUserInput(spinner);
			spinner.setOnItemSelectedListener(new SpinnerChangeListener(this, 1));
			// A zero width with weight 1 splits the row's width equally among the three spinners.
			spinners.addView(spinner, new LinearLayout.LayoutParams(0, -2, 1.0f));
		}
		wrap.addView(spinners, new LinearLayout.LayoutParams(-1, -2));
		rowView.addView(wrap, new RelativeLayout.LayoutParams(-1, -2));
		return rowView;
	}

	@Override
	public final void refreshView() {
		Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
		// With a null cellType the row shows for every gene; otherwise it shows only for genes of
		// that type.
		boolean visible = cellType == null || gene.type == cellType;
		if (rowView != null) {
			rowView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		// Hidden rows skip the selection updates, as does any call before createView has built the
		// spinners.
		if (typeSpinner == null || !visible) {
			return;
		}
		String[] labels = fragment.buildModeLabels(false);
		// Only a change in the label count replaces the adapter, so a list of the same length with
		// different text keeps the old labels.
		if (labels.length != modeLabels.length) {
			modeLabels = labels;
			fragment.updateOrSetModeSpinnerAdapter(subSpinner, false, labels);
		}
		// Each index is clamped into the spinner's range: intParams[11] = 9 with 4 entries selects
		// entry 3, and a negative value selects entry 0.
		fragment.setSpinnerSelectionFromModel(typeSpinner, Math.max(0, Math.min(gene.intParams[11], typeSpinner.getCount() - 1)), true);
		// gene.mode is stored 1-based, so mode 1 selects entry 0 and mode 2 selects entry 1.
		fragment.setSpinnerSelectionFromModel(modeSpinner, Math.max(0, Math.min(gene.mode - 1, modeSpinner.getCount() - 1)), true);
		// This index is clamped against modeLabels rather than getCount, so it matches the labels
		// the block above may just have installed.
		fragment.setSpinnerSelectionFromModel(subSpinner, Math.max(0, Math.min(gene.intParams[13], modeLabels.length - 1)), true);
	}
}
