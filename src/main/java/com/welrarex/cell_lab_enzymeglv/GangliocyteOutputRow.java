/*
 * One genome editor row for choosing the output level of a single gangliocyte lane of the selected
 * gene. createView builds an underlined, clickable label on the left and a spinner on the right.
 * refreshView pushes the model value into the spinner and shows the row only while the selected
 * gene is a gangliocyte. User choices come back through SpinnerChangeListener kind 0, which
 * compares them with lastGeneIndex and lastValue cached here.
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

public final class GangliocyteOutputRow extends LaneRow {
	public final GenomeEditorFragment fragment;
	public final String[] labels;
	public final int lane;
	public Spinner spinner;
	/**
	 * Both start at -1 so the first real selection always counts as a change.
	 */
	public int lastGeneIndex = -1;
	public int lastValue = -1;

	public GangliocyteOutputRow(GenomeEditorFragment fragment, int lane) {
		// The title shows lane + 1, so lane 0 appears as 1. Lane index and the last int are passed
		// to the base class as -1.
		super(fragment.getString(R.string.ganglio_lane_output, new Object[]{Integer.valueOf(lane + 1)}), fragment.getString(R.string.ganglio_lane_output_tip), -1, CellType.GANGLIOCYTE, -1);
		this.fragment = fragment;
		this.lane = lane;
		// Replaces tip with the type selector tip, while the tip passed to the super call stays in
		// tipText.
		this.tip = fragment.getActivity().getString(R.string.tip_type_selector);
		// Labels are read once at construction, and spinner positions index into this array.
		this.labels = fragment.getGangliocyteSignalLabels();
	}

	@Override
	public final RelativeLayout createView() {
		this.rowView = new RelativeLayout(this.fragment.getActivity());
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row fills the width and wraps its
		// height.
		this.rowView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
		this.rowView.setGravity(Gravity.CENTER_VERTICAL);
		this.label = new TextView(this.fragment.getActivity());
		this.label.setText(this.title + ":");
		this.label.setClickable(true);
		// Label clicks go to the fragment's own click handler.
		this.label.setOnClickListener(this.fragment);
		this.label.setPaintFlags(this.label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		this.label.setId(R.id.ge_tv);
		this.spinner = new Spinner(this.fragment.getActivity());
		this.spinner.setAdapter(new ArrayAdapter(this.fragment.getActivity(), R.layout.spinner_item, this.labels));
		this.fragment.bindSpinnerUserInput(this.spinner);
		this.spinner.setOnItemSelectedListener(new SpinnerChangeListener(this, 0));
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(-2, -2);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		this.label.setLayoutParams(labelParams);
		RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(-2, -2);
		spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		this.spinner.setLayoutParams(spinnerParams);
		this.rowView.addView(this.label);
		this.rowView.addView(this.spinner);
		return this.rowView;
	}

	@Override
	public final void refreshView() {
		View row = this.rowView;
		if (row != null) {
			// The row is hidden with GONE rather than INVISIBLE, so it takes no space for other
			// cell types.
			row.setVisibility(this.fragment.editedGenes[this.fragment.selectedGeneIndex].type == CellType.GANGLIOCYTE ? View.VISIBLE : View.GONE);
		}
		if (this.spinner != null) {
			Gene gene = this.fragment.editedGenes[this.fragment.selectedGeneIndex];
			ChannelGene channel = gene.channels[this.lane];
			// The spinner stays visible but is disabled when the lane's channel is locked.
			this.spinner.setEnabled(gene.type == CellType.GANGLIOCYTE && !channel.locked);
			// Clamps the stored level into the spinner's 0..15 range, so 20 shows as 15 and -3
			// shows as 0.
			int selection = Math.max(0, Math.min(channel.outputLevel, 15));
			// The cache is updated before the selection is set, so a callback for this same gene
			// and value does not count as a change in SpinnerChangeListener.
			this.lastGeneIndex = this.fragment.selectedGeneIndex;
			this.lastValue = selection;
			this.fragment.setSpinnerSelectionFromModel(this.spinner, selection, true);
		}
	}
}
