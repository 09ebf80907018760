package com.welrarex.cell_lab_enzymeglv;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

/**
 * Rebuilds the three preview texts from the current widget state.
 */
public final class GangliocytePreviewRunnable implements Runnable {
    public final GenomeEditorFragment fragment;

    public final CheckBox checkA;
    public final CheckBox checkB;
    public final Spinner spinnerA;
    public final Spinner spinnerB;
    public final Spinner spinnerC;
    public final float[] valuesA;
    public final Spinner spinnerD;
    public final Spinner spinnerE;
    public final Spinner spinnerF;
    public final Spinner spinnerG;
    public final float[] valuesB;
    public final Spinner spinnerH;
    public final Spinner spinnerI;
    public final Spinner spinnerJ;
    public final Spinner spinnerK;
    public final float[] valuesC;

    public final TextView textLogic;
    public final int logicIndex;
    public final TextView textBranch;
    public final TextView textBranchAlt;

    public GangliocytePreviewRunnable(GenomeEditorFragment fragment,
                               CheckBox checkA, CheckBox checkB, Spinner spinnerA, Spinner spinnerB, Spinner spinnerC, float[] valuesA,
                               Spinner spinnerD, Spinner spinnerE, Spinner spinnerF, Spinner spinnerG, float[] valuesB,
                               Spinner spinnerH, Spinner spinnerI, Spinner spinnerJ, Spinner spinnerK, float[] valuesC,
                               TextView textLogic, int logicIndex, TextView textBranch, TextView textBranchAlt) {
        this.fragment = fragment;
        this.checkA = checkA;
        this.checkB = checkB;
        this.spinnerA = spinnerA;
        this.spinnerB = spinnerB;
        this.spinnerC = spinnerC;
        this.valuesA = valuesA;
        this.spinnerD = spinnerD;
        this.spinnerE = spinnerE;
        this.spinnerF = spinnerF;
        this.spinnerG = spinnerG;
        this.valuesB = valuesB;
        this.spinnerH = spinnerH;
        this.spinnerI = spinnerI;
        this.spinnerJ = spinnerJ;
        this.spinnerK = spinnerK;
        this.valuesC = valuesC;
        this.textLogic = textLogic;
        this.logicIndex = logicIndex;
        this.textBranch = textBranch;
        this.textBranchAlt = textBranchAlt;
    }

    /**
     * This touches views, so it must run on the UI thread.
     */
    @Override
    public void run() {
        // Only element 0 of each array is read, at run time. Edits stored into the holders after
        // construction are therefore reflected.
        ParameterSet params = fragment.createGangliocyteDialogPreviewConfig(checkA, checkB,
                spinnerA, spinnerB, spinnerC, valuesA[0],
                spinnerD, spinnerE, spinnerF, spinnerG, valuesB[0],
                spinnerH, spinnerI, spinnerJ, spinnerK, valuesC[0]);
        // logicIndex chooses which logic line is described. Both branch texts are built from the
        // same params, with the flag false and true.
        textLogic.setText(fragment.getGangliocyteLogicCheckText(logicIndex, params));
        textBranch.setText(fragment.getGangliocyteBranchInfoText(params, false));
        textBranchAlt.setText(fragment.getGangliocyteBranchInfoText(params, true));
        // All three texts are recolored on every run, so any color set on them elsewhere is
        // replaced.
        textLogic.setTextColor(fragment.getResources().getColor(R.color.highlight));
        textBranch.setTextColor(fragment.getResources().getColor(R.color.highlight));
        textBranchAlt.setTextColor(fragment.getResources().getColor(R.color.highlight));
    }
}
