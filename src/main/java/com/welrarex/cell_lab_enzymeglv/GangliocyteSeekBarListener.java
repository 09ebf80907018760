/*
 * Converts slider moves into a gangliocyte constraint value for the reference type the spinners
 * select. The value is stored in slot 0 of the given array and mirrored in the number field, then
 * the preview is refreshed before the optional onChanged callback runs.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

/** Updates a gangliocyte condition constraint and its number input when the user moves its slider. */
public final class GangliocyteSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	public final GenomeEditorFragment fragment;
	public final Spinner referenceSpinner;
	public final Spinner typeSpinner;
	public final float[] constraintValues;
	public final EditText numberInput;
	public final Runnable onChanged;

	public GangliocyteSeekBarListener(GenomeEditorFragment fragment, Spinner referenceSpinner, Spinner typeSpinner,
									 float[] constraintValues, EditText numberInput, Runnable onChanged) {
		this.fragment = fragment;
		this.referenceSpinner = referenceSpinner;
		this.typeSpinner = typeSpinner;
		this.constraintValues = constraintValues;
		this.numberInput = numberInput;
		this.onChanged = onChanged;
	}

	@Override
	public final void onProgressChanged(SeekBar constraintBar, int progress, boolean fromUser) {
		// Progress set by code, such as when the bar is refreshed from the stored value, is
		// ignored, so only user drags change the constraint.
		if (fromUser) {
			// Read on every move, so a change of spinner selection applies to the next drag.
			short referenceType = fragment.gangliocyteConstraintReferenceType(referenceSpinner, typeSpinner);
			constraintValues[0] = fragment.gangliocyteConditionConstraintFromProgress(progress, referenceType);
			fragment.setGangliocyteNumberInputText(numberInput,
					fragment.gangliocyteConditionConstraintDisplayValue(constraintValues[0], referenceType));
			fragment.refreshPreviewAndModeSpinnerColors();
			if (onChanged != null) {
				onChanged.run();
			}
		}

	}

	@Override
	public final void onStartTrackingTouch(SeekBar constraintBar) {

	}

	@Override
	public final void onStopTrackingTouch(SeekBar constraintBar) {

	}
}
