/*
 * Handles a click on a gangliocyte dialog's active checkbox. It stores the checkbox state in
 * activeFlags[0], then has GenomeEditorFragment.applyGangliocyteDialogEnabled re-apply enabled
 * states to the else checkbox and to the condition, constraint, first and second operation
 * controls, and finally runs onApplied. GangliocyteToggleClickListener does the same for the else
 * checkbox. When both listeners are built with the same activeFlags and elseFlags arrays, each
 * click passes the latest value of both flags. Every view and array reference is set once in the
 * constructor.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public final class GangliocyteCheckClickListener implements View.OnClickListener {
  public final GenomeEditorFragment editorFragment;
  public final CheckBox activeCheckBox;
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
  /**
   * One-element array shared with other listeners so each reads the latest state. Only index 0 is
   * used, and the same applies to elseFlags.
   */
  public final boolean[] activeFlags;
  /**
   * Run after every click, once the flag and the control states are updated.
   */
  public final DeferredCall onApplied;
  /**
   * Only read here; GangliocyteToggleClickListener writes its index 0.
   */
  public final boolean[] elseFlags;
  public final CheckBox elseCheckBox;

  /**
   * Keeps the arrays themselves, not their values, so a click sees what the other listener last
   * wrote.
   */
  public GangliocyteCheckClickListener(
      GenomeEditorFragment editorFragment, boolean[] activeFlags, CheckBox activeCheckBox,
      boolean[] elseFlags, CheckBox elseCheckBox, Spinner conditionInput, Spinner comparison, Spinner reference,
      TickedSeekBar constraintBar, EditText constraintText, Spinner firstOperation, Spinner firstA, Spinner firstB, Spinner firstLimit,
      TickedSeekBar firstBar, EditText firstText, Spinner secondOperation, Spinner secondA, Spinner secondB, Spinner secondLimit,
      TickedSeekBar secondBar, EditText secondText, DeferredCall onApplied) {
    this.editorFragment = editorFragment;
    this.activeFlags = activeFlags;
    this.activeCheckBox = activeCheckBox;
    this.elseFlags = elseFlags;
    this.elseCheckBox = elseCheckBox;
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
    boolean checked = activeCheckBox.isChecked();
    // Written before onApplied runs, so anything that reads activeFlags from there sees the new
    // state.
    activeFlags[0] = checked;
    // The fresh checkbox value is passed directly, while the else state is read from elseFlags at
    // click time. Together the two flags decide which controls come out enabled.
    editorFragment.applyGangliocyteDialogEnabled(checked, elseFlags[0],
        elseCheckBox, conditionInput, comparison, reference,
        constraintBar, constraintText, firstOperation, firstA, firstB, firstLimit,
        firstBar, firstText, secondOperation, secondA, secondB, secondLimit,
        secondBar, secondText
    );
    onApplied.run();
  }
}
