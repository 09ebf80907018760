/*
 * Handles the keyboard's Done action on a slider's number field. Kinds 0 and 1 hand the field to
 * the environment or genome editor to parse and apply. The default kind parses a signal value
 * itself, clamps it, stores it and maps it onto one of four detail seek bars. In every kind a
 * non-Done action returns false so it is handled elsewhere, while Done hides the keyboard, drops
 * focus and returns true.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

// Commits a typed slider value when the "Done" editor action fires.
public final class SliderEditorActionListener implements TextView.OnEditorActionListener {

    public final int kind;
    public final SeekBar.OnSeekBarChangeListener owner;
    public final int sliderIndex;
    public final EditText input;

    public SliderEditorActionListener(SeekBar.OnSeekBarChangeListener owner, int sliderIndex, EditText input, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.sliderIndex = sliderIndex;
        this.input = input;
    }
    @Override public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (kind) {
            case 0 -> {
                EnvironmentEditorFragment f = (EnvironmentEditorFragment) owner;
                // What counts as Done is decided by the fragment's isDoneEditorAction; any other
                // action falls through unhandled.
                if (f.isDoneEditorAction(actionId, event)) {
                    f.applySliderValueInput(sliderIndex, input);
                    f.hideKeyboardForView(input);
                    input.clearFocus();
                    return true;
                }
                return false;
            }
            case 1 -> {
                GenomeEditorFragment f = (GenomeEditorFragment) owner;
                if (f.isDoneEditorAction(actionId, event)) {
                    f.applyFixedSliderValueInput(sliderIndex, input);
                    f.hideKeyboardForView(input);
                    input.clearFocus();
                    return true;
                }
                return false;
            }
            default -> {
                // This local shadows the field and holds the same EditText.
                EditText input = this.input;
                SignalValueDialog d = (SignalValueDialog) owner;
                LaneSliderRow ownerRow = d.owner;
                boolean handled = false;
                if (ownerRow.editorFragment.isDoneEditorAction(actionId, event)) {
                    int i = sliderIndex;
                    LaneSliderRow sliderRow = d.sliderRow;
                    try
                    {
                        double value = ownerRow.editorFragment.parseEditorDouble(input.getText().toString());
                        // The lane limits come from Gene's per-lane arrays, and mid and half are
                        // their center and half-width; for example, limits -4..12 give mid 4 and
                        // half 8.
                        float vMax = Gene.floatMaxs[sliderRow.laneIndex];
                        float vMin = Gene.floatMins[sliderRow.laneIndex];
                        float mid = 0.5f * (vMax + vMin);
                        float half = 0.5f * (vMax - vMin);

                        // The equation mode from the spinner drives both the clamping and the
                        // mapping to seek bar units, and the clamped value is stored in overrides
                        // before any bar moves.
                        int eqMode = d.eqSpinner.getSelectedItemPosition();
                        value = d.clampInputValue(i, value, eqMode);
                        d.overrides[i] = value;

                        // Slider 3 in mode 1 sets its progress through normalizeC and skips the
                        // detail bars completely.
                        if (i == 3 && eqMode == 1) {
                            d.setCProgress(d.normalizeC((float) value));
                            d.refreshValues();
                            d.setInputText(input, value);
                        }
                        else {
                            GenomeEditorFragment ef = ownerRow.editorFragment;
                            if (i == 0) {
                                // A lane whose minimum is 0 maps its range onto 0..8 and encodes
                                // with the flag true; for example, 5 on 0..10 gives 8*5/10 = 4.
                                if (Gene.floatMins[sliderRow.laneIndex] == 0) {
                                    sliderRow.firstDetailSeekBar.setProgress(Math.max(0, Math.min(sliderRow.firstDetailSeekBar.getMax(), ef.encodeSignalSeekbarProgress((float) (8 * (value - Gene.floatMins[sliderRow.laneIndex]) / (Gene.floatMaxs[sliderRow.laneIndex] - Gene.floatMins[sliderRow.laneIndex])), true))));
                                }
                                else {
                                    // Other lanes map relative to the center; with limits -4..12,
                                    // a value of 12 gives 8*(12-4)/8 = 8 and a value of -4 gives
                                    // -8.
                                    sliderRow.firstDetailSeekBar.setProgress(Math.max(0, Math.min(sliderRow.firstDetailSeekBar.getMax(), ef.encodeSignalSeekbarProgress((float) (8 * (value - mid) / half), false))));
                                }
                            }
                            else if (i == 1) {
                                // In modes 0 and 2 the value is only divided by half, with no
                                // centering and no factor 8; other modes use the centered form
                                // times 8.
                                float sv = (eqMode == 2 || eqMode == 0) ? (float) (value / half) : (float) (8 * (value - mid) / half);
                                sliderRow.secondDetailSeekBar.setProgress(Math.max(0, Math.min(sliderRow.secondDetailSeekBar.getMax(), ef.encodeSignalSeekbarProgress(sv, false))));
                            }
                            else if (i == 2) {
                                // Modes 0 and 2 give the centered value without the factor 8, so
                                // -4..12 maps to -1..1 rather than -8..8.
                                float sv = (float) ((eqMode == 2 || eqMode == 0)
                                    ? (value - mid) / half
                                    : (8 * (value - mid) / half));
                                sliderRow.thirdDetailSeekBar.setProgress(Math.max(0, Math.min(sliderRow.thirdDetailSeekBar.getMax(), ef.encodeSignalSeekbarProgress(sv, false))));
                            }
                            else {
                                // Slider 3 ignores the lane limits: mode 2 divides by 80, mode 1
                                // scales the normalized value by 8, and any other mode multiplies
                                // the raw value by 8.
                                float sv = eqMode == 2
                                    ? (float) (value / 80.0)
                                    : eqMode == 1
                                        ? (8 * d.normalizeC((float) value))
                                        : (float) (8 * value);
                                // Every encoded progress is clamped to 0..getMax(), so an input
                                // outside the range leaves the bar pinned at its end.
                                sliderRow.fourthDetailSeekBar.setProgress(Math.max(0, Math.min(sliderRow.fourthDetailSeekBar.getMax(), ef.encodeSignalSeekbarProgress(sv, false))));
                            }
                            // Both the values and the field text are redrawn from the clamped
                            // value, so the field shows what was actually applied.
                            d.refreshValues();
                            d.setInputText(input, value);
                        }
                    }
                    catch (NumberFormatException e) {
                        // Text that cannot be parsed leaves overrides and bars unchanged and only
                        // refreshes the values.
                        d.refreshValues();
                    }
                    // The keyboard is hidden and focus dropped even when parsing failed, and the
                    // action still counts as handled.
                    ownerRow.editorFragment.hideKeyboardForView(input);
                    input.clearFocus();
                    handled = true;
                }
                return handled;
            }
        }
    }
}
