package com.welrarex.cell_lab_enzymeglv;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Handles Done/Enter on editor text fields. Mode 0 is a hex color field; mode 1 is a gangliocyte
 * constraint number field. The Object fields are cast per mode in onEditorAction.
 */
public final class GenomeEditorActionListener implements TextView.OnEditorActionListener {
    public final GenomeEditorFragment mFragmentRef;
    public final EditText mFocusTarget;
    public final View mGeneViewArg;
    public final View mPickerViewArg;
    public final Object mGeneArg;
    public final Object mWheelViewToggleRef;
    public final Object mAntigenGeneRef;
    public final int mMode;

    /**
     * Mode 0 layout: wheel, brightness bar, pattern preview, then the ColorState and the int[]
     * result holder.
     */
    public GenomeEditorActionListener(GenomeEditorFragment fragment, EditText focusTarget, ColorWheelView geneTypePicker, BrightnessBarView pickerView, BackgroundPatternView gene, ColorState geneArg, int[] pickerArg) {
        mMode = 0;
        mFragmentRef = fragment;
        mFocusTarget = focusTarget;
        mGeneViewArg = geneTypePicker;
        mPickerViewArg = pickerView;
        mGeneArg = gene;
        mWheelViewToggleRef = geneArg;
        mAntigenGeneRef = pickerArg;
    }

    /**
     * Mode 1 layout: two spinners, a float[] value holder, the SeekBar, and a Runnable that may be
     * null.
     */
    public GenomeEditorActionListener(EditText computed, SeekBar fragment, Spinner focusTarget, Spinner geneViewArg, GenomeEditorFragment pickerViewArg, Runnable geneArg, float[] pickerArg) {
        mMode = 1;
        mFragmentRef = pickerViewArg;
        mGeneViewArg = focusTarget;
        mPickerViewArg = geneViewArg;
        mGeneArg = pickerArg;
        mFocusTarget = computed;
        mWheelViewToggleRef = fragment;
        mAntigenGeneRef = geneArg;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (mMode) {
            case 0:
                boolean handled = false;
                // Triggers on IME Done, or on release of a hardware Enter key. event is null for
                // IME actions and is checked first, and key-down alone does not fire.
                if(actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    ColorState colorState = (ColorState) mWheelViewToggleRef;
                    int[] finalColor = (int[]) mAntigenGeneRef;
                    mFragmentRef.applyHexInputToPicker(mFocusTarget, (ColorWheelView) mGeneViewArg, (BrightnessBarView) mPickerViewArg, (BackgroundPatternView) mGeneArg, colorState, finalColor);
                    mFocusTarget.clearFocus();
                    handled = true;
                }
                // Returning false for other actions leaves them to the default handling.
                return handled;

            default:
                GenomeEditorFragment fragment = mFragmentRef;
                boolean handled2 = false;
                if(fragment.isDoneEditorAction(actionId, event)) {
                    Spinner opSpinner = (Spinner) mGeneViewArg;
                    Spinner refSpinner = (Spinner) mPickerViewArg;
                    // The reference type depends on both spinners and drives parsing, seek bar
                    // scale and displayed value alike.
                    short refType = mFragmentRef.gangliocyteConstraintReferenceType(opSpinner, refSpinner);
                    float[] mutableRef = (float[]) mGeneArg;
                    // The result is written back into mutableRef[0], so later edits and the owner
                    // of the array see the new value.
                    mutableRef[0] = mFragmentRef.parseGangliocyteConditionConstraint(mFocusTarget, mutableRef[0], refType);
                    int progress = mFragmentRef.gangliocyteConditionConstraintToProgress(mutableRef[0], refType);
                    ((SeekBar) mWheelViewToggleRef).setProgress(progress);
                    float displayValue = mFragmentRef.gangliocyteConditionConstraintDisplayValue(mutableRef[0], refType);
                    mFragmentRef.setGangliocyteNumberInputText(mFocusTarget, displayValue, true);
                    mFragmentRef.hideKeyboardForView(mFocusTarget);
                    mFocusTarget.clearFocus();
                    mFragmentRef.refreshPreviewAndModeSpinnerColors();
                    Runnable callback = (Runnable) mAntigenGeneRef;
                    // The callback is optional; null skips it.
                    if(callback != null) {
                        callback.run();
                    }
                    handled2 = true;
                }
                return handled2;
        }
    }

}
