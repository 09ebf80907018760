/*
 * Builds a genome-editor row holding an underlined label and a checkbox, and keeps the row's
 * visibility and the checkbox state in step with the gene at fragment.selectedGeneIndex. Changes
 * to the checkbox go through CheckedChangeDispatcher kind 0, which writes targetColorOnly back to
 * that gene.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

/**
 * Gene row with one checkbox that edits the selected gene's t flag. The row is shown only when the
 * gene's type equals this row's cell type.
 */
final public class CheckBoxGeneRow extends LaneRow {

	/**
	 * Null until createView runs; refreshView checks for that before touching it.
	 */
	public CheckBox checkBox;
	public final GenomeEditorFragment fragment;

	public CheckBoxGeneRow(GenomeEditorFragment fragment, CellType cellType) {
		super(fragment.getString(R.string.ge_hair_target_color), fragment.getString(R.string.ge_hair_target_color_tip), -1, cellType, -1);
		this.fragment = fragment;
		tip = "Check box";

	}

	@Override
	public final RelativeLayout createView() {
		rowView = new RelativeLayout(fragment.getActivity());

		rowView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		rowView.setGravity(Gravity.CENTER_VERTICAL);

		label = new TextView(fragment.getActivity());
		label.setText(title + ":");
		label.setClickable(true);
		// Taps on the label are handled by the fragment's own click handling.
		label.setOnClickListener(fragment);
		label.setPaintFlags(label.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		// The checkbox is laid out RIGHT_OF this id, so the label must carry it.
		label.setId(R.id.ge_tv);

		checkBox = new CheckBox(fragment.getActivity());
		checkBox.setId(R.id.ge_b);
		checkBox.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 0));

		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		rowView.addView(label, params);

		params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, R.id.ge_tv);
		params.addRule(RelativeLayout.CENTER_VERTICAL);

		rowView.addView(checkBox, params);

		return rowView;
	}

	@Override
	public final void refreshView() {
		if (rowView != null) {
			// GONE rather than INVISIBLE, so a row for another cell type takes no space in the
			// layout.
			rowView.setVisibility(fragment.editedGenes[fragment.selectedGeneIndex].type == cellType ? View.VISIBLE : View.GONE);
		}
		if (checkBox != null) {
			// When this changes the box, onCheckedChanged fires; the dispatcher ignores it while
			// fragment.refreshingControls is set, and otherwise writes the same flag back and
			// refreshes the preview.
			checkBox.setChecked(fragment.editedGenes[fragment.selectedGeneIndex].targetColorOnly);
		}
	}

}
