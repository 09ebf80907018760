/*
 * Vertical list showing a bold gene pool label followed by one checkbox per nutrient dodder cell
 * type whose flag is set in what ChallengeManager.genePoolFlags returns for -1. geneCheckBoxes and
 * geneIndices are parallel: box i stands for the cell type whose ordinal is geneIndices[i]. Set
 * flags are counted first so both arrays are sized before being filled.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import app.graphics.GlUtils;

public class GenePoolView extends LinearLayout
{
    public final CheckBox[] geneCheckBoxes;
    public final int[] geneIndices;

    public GenePoolView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TextView genePoolLabel = new TextView(context);
        genePoolLabel.setText(getContext().getString(R.string.sample_info_gene_pool) + ":");
        genePoolLabel.setTypeface(null, Typeface.BOLD);
        addView(genePoolLabel);

        // The flag array is indexed by CellType ordinal, as the lookup in the loop below shows.
        boolean[] initialGenePool = ChallengeManager.genePoolFlags(getContext(), -1);
        int numberOfCheckedDodderGenes = 0;
        for (boolean included : initialGenePool) {
            if (included) {
                numberOfCheckedDodderGenes++;
            }
        }

        geneCheckBoxes = new CheckBox[numberOfCheckedDodderGenes];
        geneIndices = new int[numberOfCheckedDodderGenes];

        int genePoolCheckboxIndex = 0;
        for (CellType nutrientDodderType : CellType.nutrientDodderTypes) {
            if (initialGenePool[nutrientDodderType.ordinal()]) {
                geneIndices[genePoolCheckboxIndex] = nutrientDodderType.ordinal();
                geneCheckBoxes[genePoolCheckboxIndex] = new CheckBox(context);
                // Each box opts out of Android's saved instance state, so the framework does not
                // restore its checked state when the view is recreated.
                geneCheckBoxes[genePoolCheckboxIndex].setSaveEnabled(false);
                geneCheckBoxes[genePoolCheckboxIndex].setSaveFromParentEnabled(false);
                geneCheckBoxes[genePoolCheckboxIndex].setText(GlUtils.capitalize(nutrientDodderType.getDisplayName(getContext())));
                addView(geneCheckBoxes[genePoolCheckboxIndex]);
                genePoolCheckboxIndex++;
            }
        }

        setOrientation(LinearLayout.VERTICAL);
    }
}
