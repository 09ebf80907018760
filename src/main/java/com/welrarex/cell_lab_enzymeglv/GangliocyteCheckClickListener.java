package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click handler for the gangliocyte check box. It stores the box's state in a shared flag array,
 * then reapplies the enabled state of the dialog's widgets using both this flag and the other
 * box's flag.
 */
public final class GangliocyteCheckClickListener implements View.OnClickListener {
  public final GenomeEditorFragment editorFragment;
  public final CheckBox activeCheckBox;
  public final Spinner spinnerE;
  public final Spinner spinnerF;
  public final Spinner spinnerG;
  public final TickedSeekBar seekBarH;
  public final EditText valueInputI;
  public final Spinner spinnerJ;
  public final Spinner spinnerK;
  public final Spinner spinnerL;
  public final Spinner spinnerM;
  public final TickedSeekBar seekBarN;
  public final EditText valueInputO;
  public final Spinner spinnerP;
  public final Spinner spinnerQ;
  public final Spinner spinnerR;
  public final Spinner spinnerS;
  public final TickedSeekBar seekBarT;
  public final EditText valueInputU;
  /**
   * One-element array shared with other listeners so each reads the latest state. Only index 0 is
   * used, and the same applies to elseFlags.
   */
  public final boolean[] activeFlags;
  public final DeferredCall onApplied;
  public final boolean[] elseFlags;
  public final CheckBox elseCheckBox;

  public GangliocyteCheckClickListener(
      GenomeEditorFragment editorFragment, boolean[] activeFlags, CheckBox activeCheckBox,
      boolean[] elseFlags, CheckBox elseCheckBox, Spinner spinnerE, Spinner spinnerF, Spinner spinnerG,
      TickedSeekBar seekBarH, EditText valueInputI, Spinner spinnerJ, Spinner spinnerK, Spinner spinnerL, Spinner spinnerM,
      TickedSeekBar seekBarN, EditText valueInputO, Spinner spinnerP, Spinner spinnerQ, Spinner spinnerR, Spinner spinnerS,
      TickedSeekBar seekBarT, EditText valueInputU, DeferredCall onApplied) {
    this.editorFragment = editorFragment;
    this.activeFlags = activeFlags;
    this.activeCheckBox = activeCheckBox;
    this.elseFlags = elseFlags;
    this.elseCheckBox = elseCheckBox;
    this.spinnerE = spinnerE;
    this.spinnerF = spinnerF;
    this.spinnerG = spinnerG;
    this.seekBarH = seekBarH;
    this.valueInputI = valueInputI;
    this.spinnerJ = spinnerJ;
    this.spinnerK = spinnerK;
    this.spinnerL = spinnerL;
    this.spinnerM = spinnerM;
    this.seekBarN = seekBarN;
    this.valueInputO = valueInputO;
    this.spinnerP = spinnerP;
    this.spinnerQ = spinnerQ;
    this.spinnerR = spinnerR;
    this.spinnerS = spinnerS;
    this.seekBarT = seekBarT;
    this.valueInputU = valueInputU;
    this.onApplied = onApplied;
  }

  @Override
  public void onClick(View v) {
    boolean checked = activeCheckBox.isChecked();
    // Written before onApplied runs, so anything that reads activeFlags from there sees the new
    // state.
    activeFlags[0] = checked;
    // This box's state is the first flag and the other box's flag the second.
    // GangliocyteToggleClickListener passes them the other way round, so keep the order as is.
    editorFragment.applyGangliocyteDialogEnabled(checked, elseFlags[0],
        elseCheckBox, spinnerE, spinnerF, spinnerG,
        seekBarH, valueInputI, spinnerJ, spinnerK, spinnerL, spinnerM,
        seekBarN, valueInputO, spinnerP, spinnerQ, spinnerR, spinnerS,
        seekBarT, valueInputU
    );
    // Runs only after all widgets have been updated.
    onApplied.run();
  }
}
