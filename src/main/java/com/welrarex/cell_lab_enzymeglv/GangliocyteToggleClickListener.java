/*
 * Handles a click on a gangliocyte dialog's else checkbox and is the counterpart of
 * GangliocyteCheckClickListener. It stores the new state in elseFlags[0], re-applies enabled
 * states to the dialog's controls through GenomeEditorFragment.applyGangliocyteDialogEnabled using
 * the active state from activeFlags[0], then runs onApplied. The two listeners stay in step only
 * when they are given the same two arrays.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public final class GangliocyteToggleClickListener implements View.OnClickListener {
  public final GenomeEditorFragment editorFragment;
  public final CheckBox elseCheckBox;
  public final Spinner conditionInput;
  public final Spinner comparison;
  public final Spinner reference;
  public final TickedSeekBar constraintBar;
  public final EditText constraintText;
  public final Spinner firstOperation;
  public final Spinner firstA;
  public final Spinner firstB;
  public final Spinner firstLimit;
  public final TickedSeekBar firstBar;
  public final EditText firstText;
  public final Spinner secondOperation;
  public final Spinner secondA;
  public final Spinner secondB;
  public final Spinner secondLimit;
  public final TickedSeekBar secondBar;
  public final EditText secondText;
  public final boolean[] elseFlags;
  public final DeferredCall onApplied;
  /**
   * Only read here; GangliocyteCheckClickListener writes its index 0, so this sees the active
   * checkbox's last stored state.
   */
  public final boolean[] activeFlags;

  /**
   * Its parameter order differs from GangliocyteCheckClickListener's constructor, so the two calls
   * cannot share an argument list. The arrays are kept by reference.
   */
  public GangliocyteToggleClickListener(
      GenomeEditorFragment editorFragment, Spinner conditionInput, Spinner comparison, Spinner reference, boolean[] elseFlags,
      boolean[] activeFlags, CheckBox elseCheckBox, TickedSeekBar constraintBar, EditText constraintText, Spinner firstOperation,
      Spinner firstA, Spinner firstB, Spinner firstLimit, TickedSeekBar firstBar, EditText firstText, Spinner secondOperation,
      Spinner secondA, Spinner secondB, Spinner secondLimit, TickedSeekBar secondBar, EditText secondText, DeferredCall onApplied) {
    this.editorFragment = editorFragment;
    this.elseFlags = elseFlags;
    this.elseCheckBox = elseCheckBox;
    this.activeFlags = activeFlags;
    this.conditionInput = conditionInput;
    this.comparison = comparison;
    this.reference = reference;
    this.constraintBar = constraintBar;
    this.constraintText = constraintText;
    this.firstOperation = firstOperation;
    this.firstA = firstA;
    this.firstB = firstB;
    this.firstLimit = firstLimit;
    this.firstBar = firstBar;
    this.firstText = firstText;
    this.secondOperation = secondOperation;
    this.secondA = secondA;
    this.secondB = secondB;
    this.secondLimit = secondLimit;
    this.secondBar = secondBar;
    this.secondText = secondText;
    this.onApplied = onApplied;
  }

  @Override
  public void onClick(View v) {
    boolean checked = elseCheckBox.isChecked();
    // Stored before onApplied runs, so later readers of elseFlags see the new state.
    elseFlags[0] = checked;
    // Arguments follow the same order as in the other listener: active state first, else state
    // second, then the same controls.
    editorFragment.applyGangliocyteDialogEnabled(activeFlags[0], checked,
        elseCheckBox, conditionInput, comparison, reference,
        constraintBar, constraintText, firstOperation, firstA, firstB, firstLimit,
        firstBar, firstText, secondOperation, secondA, secondB, secondLimit,
        secondBar, secondText
    );
    // Runs last, after both the flag and the control states reflect the click.
    onApplied.run();
  }
}
