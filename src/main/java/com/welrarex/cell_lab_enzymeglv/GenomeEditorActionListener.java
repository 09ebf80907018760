/*
 * Handles the keyboard's done action for two kinds of genome editor text field, chosen by mMode.
 * Mode 0 applies a typed hex color to the color wheel, brightness bar, swatch and color state.
 * Mode 1 parses a numeric constraint, syncs its seek bar and text, and runs an optional callback.
 * The fields are loosely typed and reused per mode, and onEditorAction casts them according to
 * mMode, so each constructor's argument layout must match its branch. The fragment supplies every
 * parsing, conversion and display helper.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public final class GenomeEditorActionListener implements TextView.OnEditorActionListener {
    public final GenomeEditorFragment mFragmentRef;
    public final EditText mFocusTarget;
    public final View mWheelOrInputSpinner;
    public final View mBrightnessOrReferenceSpinner;
    /**
     * A BackgroundPatternView in mode 0. In mode 1, a one-element float array holding the
     * constraint value, shared with the caller so the parsed value outlives the call.
     */
    public final Object mSwatchOrConstraint;
    public final Object mTargetOrConstraintBar;
    /**
     * An int[] color holder in mode 0. In mode 1, a Runnable that may be null.
     */
    public final Object mColorHolderOrCallback;
    public final int mMode;

    public GenomeEditorActionListener(GenomeEditorFragment fragment, EditText focusTarget, ColorWheelView wheel, BrightnessBarView brightness, BackgroundPatternView swatch, ColorState target, int[] colorHolder) {
        mMode = 0;
        mFragmentRef = fragment;
        mFocusTarget = focusTarget;
        mWheelOrInputSpinner = wheel;
        mBrightnessOrReferenceSpinner = brightness;
        mSwatchOrConstraint = swatch;
        mTargetOrConstraintBar = target;
        mColorHolderOrCallback = colorHolder;
    }

    public GenomeEditorActionListener(EditText input, SeekBar constraintBar, Spinner inputSpinner, Spinner referenceSpinner, GenomeEditorFragment fragment, Runnable callback, float[] constraint) {
        mMode = 1;
        mFragmentRef = fragment;
        mWheelOrInputSpinner = inputSpinner;
        mBrightnessOrReferenceSpinner = referenceSpinner;
        mSwatchOrConstraint = constraint;
        mFocusTarget = input;
        mTargetOrConstraintBar = constraintBar;
        mColorHolderOrCallback = callback;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (mMode) {
            case 0:
                boolean handled = false;
                // Done is accepted either as the IME action or as a hardware Enter key release. An
                // Enter key-down falls through and returns false, so one press applies the input
                // only once.
                if(actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    ColorState colorState = (ColorState) mTargetOrConstraintBar;
                    int[] finalColor = (int[]) mColorHolderOrCallback;
                    mFragmentRef.applyHexInputToPicker(mFocusTarget, (ColorWheelView) mWheelOrInputSpinner, (BrightnessBarView) mBrightnessOrReferenceSpinner, (BackgroundPatternView) mSwatchOrConstraint, colorState, finalColor);
                    // Focus is cleared after the hex is applied. This branch does not hide the
                    // keyboard, unlike mode 1.
                    mFocusTarget.clearFocus();
                    handled = true;
                }
                // Returning false for any other action leaves it to the system's default handling.
                return handled;

            default:
                boolean handled2 = false;
                // This branch delegates the done check to the fragment instead of testing the
                // action inline.
                if(mFragmentRef.isDoneEditorAction(actionId, event)) {
                    Spinner inputSpinner = (Spinner) mWheelOrInputSpinner;
                    Spinner refSpinner = (Spinner) mBrightnessOrReferenceSpinner;
                    // The reference type derived from both spinners feeds the parse, progress and
                    // display conversions below, so all three interpret the value the same way.
                    short refType = mFragmentRef.gangliocyteConstraintReferenceType(inputSpinner, refSpinner);
                    float[] mutableRef = (float[]) mSwatchOrConstraint;
                    // The old value is passed alongside the field, and the result replaces it in
                    // the shared array that the caller also holds.
                    mutableRef[0] = mFragmentRef.parseGangliocyteConditionConstraint(mFocusTarget, mutableRef[0], refType);
                    // The seek bar position and the field text below are both recomputed from the
                    // stored value, so they show the parsed result rather than the raw typed text.
                    int progress = mFragmentRef.gangliocyteConditionConstraintToProgress(mutableRef[0], refType);
                    ((SeekBar) mTargetOrConstraintBar).setProgress(progress);
                    float displayValue = mFragmentRef.gangliocyteConditionConstraintDisplayValue(mutableRef[0], refType);
                    mFragmentRef.setGangliocyteNumberInputText(mFocusTarget, displayValue, true);
                    mFragmentRef.hideKeyboardForView(mFocusTarget);
                    mFocusTarget.clearFocus();
                    // The preview is refreshed only after the new constraint is stored and the
                    // field has lost focus.
                    mFragmentRef.refreshPreviewAndModeSpinnerColors();
                    Runnable callback = (Runnable) mColorHolderOrCallback;
                    // The callback is optional; a null Runnable just skips this step.
                    if(callback != null) {
                        callback.run();
                    }
                    handled2 = true;
                }
                return handled2;
        }
    }

}
