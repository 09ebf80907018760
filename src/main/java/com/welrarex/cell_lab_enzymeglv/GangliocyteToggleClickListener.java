package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Counterpart of GangliocyteCheckClickListener. Here this box's state is passed as the second
 * flag, and the box itself is the check box handed to the fragment.
 */
public final class GangliocyteToggleClickListener implements View.OnClickListener {
  public final GenomeEditorFragment editorFragment;
  public final CheckBox elseCheckBox;
  public final Spinner spinnerD;
  public final Spinner spinnerE;
  public final Spinner spinnerF;
  public final TickedSeekBar seekBarG;
  public final EditText valueInputH;
  public final Spinner spinnerI;
  public final Spinner spinnerJ;
  public final Spinner spinnerK;
  public final Spinner spinnerL;
  public final TickedSeekBar seekBarM;
  public final EditText valueInputN;
  public final Spinner spinnerO;
  public final Spinner spinnerP;
  public final Spinner spinnerQ;
  public final Spinner spinnerR;
  public final TickedSeekBar seekBarS;
  public final EditText valueInputT;
  public final boolean[] elseFlags;
  public final DeferredCall onApplied;
  /**
   * One-element array shared with the other listener. Only index 0 is read.
   */
  public final boolean[] activeFlags;

  public GangliocyteToggleClickListener(
      GenomeEditorFragment editorFragment, Spinner spinnerD, Spinner spinnerE, Spinner spinnerF, boolean[] elseFlags,
      boolean[] activeFlags, CheckBox elseCheckBox, TickedSeekBar seekBarG, EditText valueInputH, Spinner spinnerI,
      Spinner spinnerJ, Spinner spinnerK, Spinner spinnerL, TickedSeekBar seekBarM, EditText valueInputN, Spinner spinnerO,
      Spinner spinnerP, Spinner spinnerQ, Spinner spinnerR, TickedSeekBar seekBarS, EditText valueInputT, DeferredCall onApplied) {
    this.editorFragment = editorFragment;
    this.elseFlags = elseFlags;
    this.elseCheckBox = elseCheckBox;
    this.activeFlags = activeFlags;
    this.spinnerD = spinnerD;
    this.spinnerE = spinnerE;
    this.spinnerF = spinnerF;
    this.seekBarG = seekBarG;
    this.valueInputH = valueInputH;
    this.spinnerI = spinnerI;
    this.spinnerJ = spinnerJ;
    this.spinnerK = spinnerK;
    this.spinnerL = spinnerL;
    this.seekBarM = seekBarM;
    this.valueInputN = valueInputN;
    this.spinnerO = spinnerO;
    this.spinnerP = spinnerP;
    this.spinnerQ = spinnerQ;
    this.spinnerR = spinnerR;
    this.seekBarS = seekBarS;
    this.valueInputT = valueInputT;
    this.onApplied = onApplied;
  }

  @Override
  public void onClick(View v) {
    boolean checked = elseCheckBox.isChecked();
    // Stored before onApplied runs, so later readers of elseFlags see the new state.
    elseFlags[0] = checked;
    // Flag order is swapped relative to GangliocyteCheckClickListener. Keep it matched to which
    // box this listener serves.
    editorFragment.applyGangliocyteDialogEnabled(activeFlags[0], checked,
        elseCheckBox, spinnerD, spinnerE, spinnerF,
        seekBarG, valueInputH, spinnerI, spinnerJ, spinnerK, spinnerL,
        seekBarM, valueInputN, spinnerO, spinnerP, spinnerQ, spinnerR,
        seekBarS, valueInputT
    );
    onApplied.run();
  }
}
