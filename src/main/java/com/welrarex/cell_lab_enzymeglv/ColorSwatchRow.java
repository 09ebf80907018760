/*
 * Shows a full-width colour button in the genome editor for one cell type, coloured from three
 * entries of the selected gene's floatParams chosen by the index fields. createView builds the
 * button and hands clicks to DialogButtonClickListener with code 2. refreshView has no effect
 * until createView has run; it then sets visibility by gene type and repaints the button from the
 * current values.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.massivemistakes.hydralab.dev.R;

public final class ColorSwatchRow extends LaneRow {
    public final GenomeEditorFragment fragment;
    public Button swatchButton;
    /**
     * Positions in floatParams of the red, green and blue components; refreshView reads these
     * three entries, so each must be within the array's length.
     */
    public final int redIndex;
    public final int greenIndex;
    public final int blueIndex;

    public ColorSwatchRow(GenomeEditorFragment fragment, String helpName, CellType type, int redIndex, int greenIndex, int blueIndex) {
        super(helpName, "Pick this target color from a spectrum palette or paste a color ID.", -1, type, -1);
        this.fragment = fragment;
        this.redIndex = redIndex;
        this.greenIndex = greenIndex;
        this.blueIndex = blueIndex;
        tip = fragment.getActivity().getString(R.string.tip_type_selector);
    }

    @Override
    public final RelativeLayout createView() {
        GenomeEditorFragment outer = fragment;
        rowView = new RelativeLayout(outer.getActivity());
        rowView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        rowView.setGravity(Gravity.CENTER_VERTICAL);
        rowView.setPadding(outer.dp(6.0f), outer.dp(5.0f), outer.dp(6.0f), outer.dp(5.0f));

        swatchButton = new Button(outer.getActivity());
        // Zero minimum sizes let the 38 dp height in the layout params take effect instead of the
        // button's default minimum.
        swatchButton.setMinHeight(0);
        swatchButton.setMinWidth(0);
        swatchButton.setText("");
        swatchButton.setOnClickListener(new DialogButtonClickListener(this, 2));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, outer.dp(38.0f));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rowView.addView(swatchButton, params);
        return rowView;
    }

    @Override
    public final void refreshView() {
        GenomeEditorFragment outer;
        if (rowView != null) {
            outer = fragment;
            Gene editedGene = outer.editedGenes[outer.selectedGeneIndex];
            rowView.setVisibility(editedGene.type == cellType ? View.VISIBLE : View.GONE);
        }
        // Checked apart from rowView, though createView sets both; the swatch is repainted even
        // while the row is hidden, so it is current when shown again.
        if (swatchButton != null) {
            outer = fragment;
            float[] editedColor = outer.editedGenes[outer.selectedGeneIndex].floatParams;
            outer.styleColorSwatch(swatchButton, editedColor[redIndex], editedColor[greenIndex], editedColor[blueIndex]);
        }
    }
}
