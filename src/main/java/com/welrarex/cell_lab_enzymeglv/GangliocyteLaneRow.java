/*
 * Builds and updates one row of the genome editor for a single lane, with an underlined clickable
 * label on the left and a button on the right. Both view fields start null, so refreshView changes
 * nothing until createView has run. Each refresh reads the currently selected gene from the
 * fragment, so the row follows changes of selection.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

/**
 * Row with the button that opens the logic dialog of one gangliocyte lane. Shown only for
 * gangliocyte genes.
 */
public final class GangliocyteLaneRow extends LaneRow {
	public final GenomeEditorFragment fragment;
	/**
	 * Zero-based lane index; the title shows lane + 1, so lane 0 reads as 1, and refreshView uses
	 * it to index gene.channels.
	 */
	public final int lane;
	public Button logicButton;

	public GangliocyteLaneRow(GenomeEditorFragment fragment, int lane) {
		super(fragment.getString(R.string.ganglio_lane_logic, Integer.valueOf(lane + 1)), fragment.getString(R.string.ganglio_lane_logic_tip), -1, CellType.GANGLIOCYTE, -1);
		this.fragment = fragment;
		this.lane = lane;
		// Set after the superclass constructor, so this string replaces whatever that constructor
		// stored in tip.
		this.tip = fragment.getActivity().getString(R.string.tip_type_selector);
	}

	@Override
	public final RelativeLayout createView() {
		rowView = new RelativeLayout(fragment.getActivity());
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the content.
		rowView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
		rowView.setGravity(Gravity.CENTER_VERTICAL);
		label = new TextView(fragment.getActivity());
		label.setText(title + ":");
		label.setClickable(true);
		// Taps on the label go to the fragment's own click handler.
		label.setOnClickListener(fragment);
		label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		logicButton = new Button(fragment.getActivity());
		// Zero minimums let the button shrink to the size of its text.
		logicButton.setMinHeight(0);
		logicButton.setMinWidth(0);
		logicButton.setText(fragment.getString(R.string.button_more));
		logicButton.setOnClickListener(new DialogButtonClickListener(this, 3));
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(-2, -2);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rowView.addView(label, labelParams);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(-2, -2);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rowView.addView(logicButton, buttonParams);
		return rowView;
	}

	@Override
	public final void refreshView() {
		Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
		if (rowView != null) {
			// GONE rather than INVISIBLE, so the row takes no space when the gene is not a
			// gangliocyte.
			rowView.setVisibility(gene.type == CellType.GANGLIOCYTE ? View.VISIBLE : View.GONE);
		}
		if (logicButton != null) {
			// A locked channel on this lane disables the logic button.
			logicButton.setEnabled(!gene.channels[lane].locked);
		}
	}
}
