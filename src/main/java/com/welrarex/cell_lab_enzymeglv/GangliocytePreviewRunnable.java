/*
 * Rebuilds the gangliocyte dialog's live preview from its current widgets. It keeps references to
 * every control of the dialog: two checkboxes, the condition spinners with a constraint value, and
 * two operation groups, each with three spinners, a limit and an amount. On each run it reads them
 * all into a ParameterSet through the fragment and writes three preview texts from that one set.
 * The float values sit in one-element arrays, so values that other code stores in element 0 are
 * picked up on the next run without rebuilding this object.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

public final class GangliocytePreviewRunnable implements Runnable {
    public final GenomeEditorFragment fragment;

    public final CheckBox activeCheckBox;
    public final CheckBox elseCheckBox;
    public final Spinner conditionInput;
    public final Spinner comparison;
    public final Spinner reference;
    /**
     * One-element holder; only index 0 is read, and the same holds for firstAmount and
     * secondAmount.
     */
    public final float[] constraint;
    public final Spinner firstOperation;
    public final Spinner firstA;
    public final Spinner firstB;
    public final Spinner firstLimit;
    public final float[] firstAmount;
    public final Spinner secondOperation;
    public final Spinner secondA;
    public final Spinner secondB;
    public final Spinner secondLimit;
    public final float[] secondAmount;

    public final TextView textLogic;
    /**
     * Passed unchanged, together with the built config, to getGangliocyteLogicCheckText.
     */
    public final int logicIndex;
    public final TextView textBranch;
    public final TextView textBranchAlt;

    public GangliocytePreviewRunnable(GenomeEditorFragment fragment,
                               CheckBox activeCheckBox, CheckBox elseCheckBox, Spinner conditionInput, Spinner comparison, Spinner reference, float[] constraint,
                               Spinner firstOperation, Spinner firstA, Spinner firstB, Spinner firstLimit, float[] firstAmount,
                               Spinner secondOperation, Spinner secondA, Spinner secondB, Spinner secondLimit, float[] secondAmount,
                               TextView textLogic, int logicIndex, TextView textBranch, TextView textBranchAlt) {
        this.fragment = fragment;
        this.activeCheckBox = activeCheckBox;
        this.elseCheckBox = elseCheckBox;
        this.conditionInput = conditionInput;
        this.comparison = comparison;
        this.reference = reference;
        this.constraint = constraint;
        this.firstOperation = firstOperation;
        this.firstA = firstA;
        this.firstB = firstB;
        this.firstLimit = firstLimit;
        this.firstAmount = firstAmount;
        this.secondOperation = secondOperation;
        this.secondA = secondA;
        this.secondB = secondB;
        this.secondLimit = secondLimit;
        this.secondAmount = secondAmount;
        this.textLogic = textLogic;
        this.logicIndex = logicIndex;
        this.textBranch = textBranch;
        this.textBranchAlt = textBranchAlt;
    }

    @Override
    public void run() {
        // The config is built fresh on every run, so all three texts come from the same snapshot
        // of the widgets.
        ParameterSet params = fragment.createGangliocyteDialogPreviewConfig(activeCheckBox, elseCheckBox,
                conditionInput, comparison, reference, constraint[0],
                firstOperation, firstA, firstB, firstLimit, firstAmount[0],
                secondOperation, secondA, secondB, secondLimit, secondAmount[0]);
        textLogic.setText(fragment.getGangliocyteLogicCheckText(logicIndex, params));
        // Both branch texts come from the same builder; the boolean argument is false for this
        // view and true for the alternate one.
        textBranch.setText(fragment.getGangliocyteBranchInfoText(params, false));
        textBranchAlt.setText(fragment.getGangliocyteBranchInfoText(params, true));
        // The color is set again after the text on every run, so all three views end up with the
        // highlight color.
        textLogic.setTextColor(fragment.getResources().getColor(R.color.highlight));
        textBranch.setTextColor(fragment.getResources().getColor(R.color.highlight));
        textBranchAlt.setTextColor(fragment.getResources().getColor(R.color.highlight));
    }
}
