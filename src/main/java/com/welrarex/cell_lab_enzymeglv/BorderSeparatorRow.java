/*
 * Draws a thin horizontal divider row in the genome editor and shows it only while the selected
 * gene's type matches the row's cell type.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.RelativeLayout;

import com.massivemistakes.hydralab.dev.R;

public final class BorderSeparatorRow extends LaneRow {
    public final GenomeEditorFragment fragment;

    public BorderSeparatorRow(GenomeEditorFragment fragment, CellType type) {
        super("", "", -1, type, -1);
        this.fragment = fragment;
    }

    /**
     * Builds a 9 dp row with a border-coloured line pinned to its bottom; Math.max keeps the line
     * at least one pixel tall if dp(1) comes out as 0.
     */
    @Override
    public final RelativeLayout createView() {
        GenomeEditorFragment outer = fragment;
        rowView = new RelativeLayout(outer.getActivity());
        rowView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, outer.dp(9.0f)));
        View line = new View(outer.getActivity());
        line.setBackgroundColor(outer.getResources().getColor(R.color.border));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, outer.dp(1.0f)));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        line.setLayoutParams(params);
        rowView.addView(line);
        return rowView;
    }

    @Override
    public final void refreshView() {
        // Does nothing until createView has set rowView; otherwise hides the row with GONE, so it
        // takes no space, for genes of other types.
        if (rowView != null) {
            GenomeEditorFragment outer = fragment;
            Gene gene = outer.editedGenes[outer.selectedGeneIndex];
            rowView.setVisibility(gene.type == cellType ? View.VISIBLE : View.GONE);
        }
    }
}
