/*
 * Brings a gangliocyte constraint's slider and number field back in line with its stored value,
 * for the reference type the two spinners currently select. The value is clamped first and written
 * back into the array, so the bar position and the text both show the clamped number. The optional
 * onDone callback runs last.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

/**
 * Re-clamps a gangliocyte condition constraint for the current reference type and refreshes its
 * constraint bar and number input from the stored value.
 */
public final class GangliocyteConstraintUpdater implements Runnable {
	public final GenomeEditorFragment fragment;
	public final Spinner referenceSpinner;
	public final Spinner typeSpinner;
	/**
	 * Only slot 0 is used; it is updated in place, so the caller's array holds the clamped value
	 * afterwards.
	 */
	public final float[] constraintValues;
	public final SeekBar constraintBar;
	public final EditText numberInput;
	public final Runnable onDone;

	public GangliocyteConstraintUpdater(EditText numberInput, SeekBar constraintBar, Spinner referenceSpinner, Spinner typeSpinner, GenomeEditorFragment fragment, Runnable onDone, float[] constraintValues) {
		this.fragment = fragment;
		this.referenceSpinner = referenceSpinner;
		this.typeSpinner = typeSpinner;
		this.constraintValues = constraintValues;
		this.constraintBar = constraintBar;
		this.numberInput = numberInput;
		this.onDone = onDone;
	}

	@Override
	public final void run() {
		short referenceType = fragment.gangliocyteConstraintReferenceType(referenceSpinner, typeSpinner);
		constraintValues[0] = fragment.clampGangliocyteConditionConstraint(constraintValues[0], referenceType);
		// Configured before the origin tick and progress are set, so those are applied to the
		// reconfigured bar.
		fragment.configureTickedSeekBar(constraintBar, 0);
		fragment.setGangliocyteConstraintOriginMajorTick(constraintBar, referenceType);
		constraintBar.setProgress(fragment.gangliocyteConditionConstraintToProgress(constraintValues[0], referenceType));
		fragment.setGangliocyteNumberInputText(numberInput,
				fragment.gangliocyteConditionConstraintDisplayValue(constraintValues[0], referenceType));
		if (onDone != null) {
			onDone.run();
		}
	}
}
