/*
 * Builds and drives an Android dialog that edits one lane value of the selected gene. The value is
 * either fixed or a function of one of 21 inputs through one of three equations. The constructor
 * reads the record and fills the spinners, points the row's four label and seek-bar fields at the
 * dialog's views, sets slider ranges and progress, and then loads the record into the overrides
 * array. Each slider change not suppressed by updateSliderRange runs refreshValues, which rescales
 * the c slider and rewrites every label and text input, using an override where one is set and the
 * slider otherwise. saveToGene reads the text inputs, falls back to slider-derived values, and
 * writes normalized numbers back into the record.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.massivemistakes.hydralab.dev.R;

/**
 * Registered as the listener of all four detail seek bars; the spinners, radios and text inputs
 * get separate listener objects that are handed this dialog.
 */
public final class SignalValueDialog implements SeekBar.OnSeekBarChangeListener {
    public final LaneSliderRow sliderRow;
    public final LaneSliderRow owner;
    public final AlertDialog.Builder dialog;
    public final RadioButton fixedRadio;
    public final RadioButton variableRadio;
    public final Spinner subSpinner;
    public final Spinner eqSpinner;
    public final EditText fixedInput;
    public final EditText aInput;
    public final EditText bInput;
    public final EditText cInput;
    /**
     * Input and equation selection for which the c slider's max and progress were last set;
     * starting at -1 forces the first updateSliderRange call to rescale.
     */
    public int lastMode;
    public int lastSelection;
    /**
     * Exact values for fixed, a, b and c, in that order. NaN means no override, and then the label
     * and input show the value derived from the slider; a user drag on a slider resets its entry
     * to NaN.
     */
    public final double[] overrides;
    /**
     * True while updateSliderRange changes the c slider, so onProgressChanged ignores those
     * changes.
     */
    public boolean updating;

    /**
     * If value is NaN, both Math calls return NaN, so NaN passes through unclamped. Example:
     * clamp(1.4, -1, 1) gives 1.
     */
    public static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Full-scale values for inputs 16, 17 and 19, matching the "/ 3.6 ng", "/ 240 h" and "/ 20"
     * suffixes of those spinner entries; substances 0-15 and entries 18 and 20 use 1.
     */
    public static float scaleForMode(int modeIndex) {
        if (modeIndex == 16) return 3.6f;
        if (modeIndex == 17) return 240f;
        if (modeIndex == 19) return 20f;
        return 1f;
    }

    /**
     * The first argument supplies the editor fragment (owner). The second supplies the seek bars,
     * labels and gene index this dialog drives (sliderRow).
     */
    public SignalValueDialog(LaneSliderRow owner, LaneSliderRow sliderRow) {
        this.owner = owner;
        this.overrides = new double[] {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        this.lastMode = -1;
        this.lastSelection = -1;
        this.sliderRow = sliderRow;
        // Record for this row's lane in the currently selected gene. Its subtypeCode picks the
        // mode (0 fixed, 1 linear, 2 heaviside, 3 sine, as saveToGene writes them) and its
        // typeCode picks the input.
        SpatialRecord clickedGeneRecord = owner.editorFragment.editedGenes[owner.editorFragment.selectedGeneIndex].segments[sliderRow.laneIndex];
        boolean sineEquation = clickedGeneRecord.subtypeCode == 3;

        dialog = new AlertDialog.Builder(owner.editorFragment.getActivity());
        View view = owner.editorFragment.getActivity().getLayoutInflater()
                    .inflate(R.layout.signal_val_dialog, null);

        subSpinner = view.findViewById(R.id.seek_val_sub);
        eqSpinner = view.findViewById(R.id.seek_val_eq);
        // Entry order fixes the equation indices used throughout: entries 0 and 1 come from string
        // resources, and entry 2 is the sine formula written inline.
        eqSpinner.setAdapter(
                new ArrayAdapter<>(
                        owner.editorFragment.getActivity(),
                        R.layout.spinner_item,
                        new String[] {
                                owner.editorFragment.getString(R.string.signal_val_dialog_linear),
                                owner.editorFragment.getString(R.string.signal_val_dialog_heaviside),
                                "a \u00D7 sin(input \u00D7 c - b) "
                        }));
        // For subtypes 2 and 3 the equation index is subtypeCode minus one; subtypes 0 and 1 leave
        // the spinner at entry 0.
        if (sineEquation) {
            eqSpinner.setSelection(2);
        } else if (clickedGeneRecord.subtypeCode == 2) {
            eqSpinner.setSelection(1);
        }

        eqSpinner.setOnItemSelectedListener(new SpinnerListener(this, sineEquation ? 3 : 1));

        ArrayAdapter<Object> subAdapter =
                new ArrayAdapter<>(
                        owner.editorFragment.getActivity(),
                        R.layout.spinner_item);
        // Entries 0-15 are the sixteen substances, numbered 1-16 in their text; entries 16-20
        // follow in the order that scaleForMode and the "modeIndex >= 16" checks use.
        for (int i = 0; i < 16; i++)
            subAdapter.add(
                    Html.fromHtml(
                            owner.editorFragment.getString(R.string.signal_substance_prefix)
                                    + (i + 1)
                                    + " ["
                                    + owner.editorFragment.getString(R.string.signal_substance_unit)
                                    + "]"));
        // %1.1f rounds 3.5999999999999996 to one decimal, so the label reads 3.6 ng, the same full
        // scale scaleForMode gives index 16.
        subAdapter.add(Html.fromHtml(owner.editorFragment.getString(R.string.val_dep_mass) + String.format(" / %1.1f ng", 3.5999999999999996)));
        subAdapter.add(Html.fromHtml(owner.editorFragment.getString(R.string.val_dep_age) + String.format(" / %1.0f h", 10.0d * 24d)));
        subAdapter.add(Html.fromHtml(owner.editorFragment.getString(R.string.val_dep_nitro_reserve)));
        subAdapter.add(Html.fromHtml(owner.editorFragment.getString(R.string.val_dep_connected) + " / " + 20));
        subAdapter.add(Html.fromHtml(owner.editorFragment.getString(R.string.val_dep_random)));
        subSpinner.setAdapter(subAdapter);
        // typeCode is used directly as the spinner position, so it is expected to lie in 0..20.
        subSpinner.setSelection(clickedGeneRecord.typeCode);
        // The input and equation spinners are enabled only for variable subtypes, that is, any
        // subtypeCode other than 0.
        subSpinner.setEnabled(clickedGeneRecord.subtypeCode != 0);
        eqSpinner.setEnabled(clickedGeneRecord.subtypeCode != 0);

        fixedRadio = view.findViewById(R.id.radio_signal_val_1);
        variableRadio = view.findViewById(R.id.radio_signal_val_2);
        fixedRadio.setChecked(clickedGeneRecord.subtypeCode == 0);
        variableRadio.setChecked(clickedGeneRecord.subtypeCode != 0);
        fixedRadio.setOnClickListener(new ConfigModeClickListener(this, sineEquation ? 0 : 2));
        variableRadio.setOnClickListener(new ConfigModeClickListener(this, sineEquation ? 1 : 3));

        // The row's label and seek-bar fields are pointed at this dialog's views. From here on the
        // class reads them through sliderRow: first is the fixed value, second is a, third b, fourth c.
        sliderRow.firstDetailLabel = view.findViewById(R.id.text_val_fixed);
        sliderRow.secondDetailLabel = view.findViewById(R.id.text_val_a);
        sliderRow.thirdDetailLabel = view.findViewById(R.id.text_val_b);
        sliderRow.fourthDetailLabel = view.findViewById(R.id.text_val_c);

        sliderRow.firstDetailSeekBar = view.findViewById(R.id.seek_val_fixed);
        sliderRow.secondDetailSeekBar = view.findViewById(R.id.seek_val_a);
        sliderRow.thirdDetailSeekBar = view.findViewById(R.id.seek_val_b);
        sliderRow.fourthDetailSeekBar = view.findViewById(R.id.seek_val_c);

        sliderRow.firstDetailSeekBar.setOnSeekBarChangeListener(this);
        sliderRow.secondDetailSeekBar.setOnSeekBarChangeListener(this);
        sliderRow.thirdDetailSeekBar.setOnSeekBarChangeListener(this);
        sliderRow.fourthDetailSeekBar.setOnSeekBarChangeListener(this);

        fixedInput = addValueInput(sliderRow.firstDetailSeekBar, 0);
        aInput = addValueInput(sliderRow.secondDetailSeekBar, 1);
        bInput = addValueInput(sliderRow.thirdDetailSeekBar, 2);
        cInput = addValueInput(sliderRow.fourthDetailSeekBar, 3);

        // All four bars start with max sliderResolution; updateSliderRange may later set the c
        // bar's max to 20.
        sliderRow.firstDetailSeekBar.setMax(owner.editorFragment.sliderResolution);
        sliderRow.secondDetailSeekBar.setMax(owner.editorFragment.sliderResolution);
        sliderRow.thirdDetailSeekBar.setMax(owner.editorFragment.sliderResolution);
        sliderRow.fourthDetailSeekBar.setMax(owner.editorFragment.sliderResolution);
        owner.editorFragment.configureTickedSeekBar(sliderRow.firstDetailSeekBar, 0);
        owner.editorFragment.configureTickedSeekBar(sliderRow.secondDetailSeekBar, 0);
        owner.editorFragment.configureTickedSeekBar(sliderRow.thirdDetailSeekBar, 0);
        owner.editorFragment.configureTickedSeekBar(sliderRow.fourthDetailSeekBar, 0);
        owner.editorFragment.setSignalOriginMajorTick(sliderRow.firstDetailSeekBar, sliderRow.laneIndex);
        owner.editorFragment.setCenteredOriginMajorTick(sliderRow.secondDetailSeekBar);
        // On a FLAGELLOCYTE row the third bar fills from its left edge here; refreshValues later
        // moves its origin to where b is zero, or to the middle.
        if (sliderRow.cellType == CellType.FLAGELLOCYTE) {
            ((TickedSeekBar) sliderRow.thirdDetailSeekBar).setFillOriginFraction(0.0f);
        } else {
            owner.editorFragment.setCenteredOriginMajorTick(sliderRow.thirdDetailSeekBar);
        }
        owner.editorFragment.setCenteredOriginMajorTick(sliderRow.fourthDetailSeekBar);

        sliderRow.firstDetailSeekBar.setEnabled(clickedGeneRecord.subtypeCode == 0);
        sliderRow.secondDetailSeekBar.setEnabled(clickedGeneRecord.subtypeCode != 0);
        sliderRow.thirdDetailSeekBar.setEnabled(clickedGeneRecord.subtypeCode != 0);
        // c is editable only for heaviside (2) and sine (3) subtypes, not for linear (1).
        sliderRow.fourthDetailSeekBar.setEnabled((clickedGeneRecord.subtypeCode == 2 || clickedGeneRecord.subtypeCode == 3));
        // The fixed slider stores the value scaled by 8. It uses the unsigned encoding, of
        // (posY + 1) × 4 in [0, 8], when the gene's lower bound is 0.
        sliderRow.firstDetailSeekBar.setProgress(
                owner.editorFragment.encodeSignalSeekbarProgress(
                        Gene.floatMins[sliderRow.laneIndex] == 0.0f
                                ? (owner.editorFragment.editedGenes[owner.editorFragment.selectedGeneIndex].segments[sliderRow.laneIndex].posY + 1.0f) * 4.0f
                                : owner.editorFragment.editedGenes[owner.editorFragment.selectedGeneIndex].segments[sliderRow.laneIndex].posY * 8.0f,
                        Gene.floatMins[sliderRow.laneIndex] == 0.0f));
        // Heaviside stores a and b as fractions in [-1, 1], so they are multiplied by 8 to reach
        // the ×8 slider scale. Linear and sine store them already scaled (saveToGene clamps them
        // to [-8, 8]), so they go in unchanged.
        if (clickedGeneRecord.subtypeCode == 2) {
            sliderRow.secondDetailSeekBar.setProgress(
                    owner.editorFragment.encodeSignalSeekbarProgress(
                            owner.editorFragment.editedGenes[owner.editorFragment.selectedGeneIndex].segments[sliderRow.laneIndex].posX * 8.0f,
                            false));
            sliderRow.thirdDetailSeekBar.setProgress(
                    owner.editorFragment.encodeSignalSeekbarProgress(
                            owner.editorFragment.editedGenes[owner.editorFragment.selectedGeneIndex].segments[sliderRow.laneIndex].posY * 8.0f,
                            false));
        } else {
            sliderRow.secondDetailSeekBar.setProgress(
                    owner.editorFragment.encodeSignalSeekbarProgress(
                            owner.editorFragment.editedGenes[owner.editorFragment.selectedGeneIndex].segments[sliderRow.laneIndex].posX,
                            false));
            sliderRow.thirdDetailSeekBar.setProgress(
                    owner.editorFragment.encodeSignalSeekbarProgress(
                            owner.editorFragment.editedGenes[owner.editorFragment.selectedGeneIndex].segments[sliderRow.laneIndex].posY,
                            false));
        }

        // Runs only after every bar exists and has its max, because it sets the c bar's max and
        // progress; with lastMode at -1, this first call always rescales and loads posZ into c.
        updateSliderRange();

        // The overrides make the first labels and inputs show values computed straight from the
        // record, not read back from integer slider progress.
        loadFromGene(clickedGeneRecord);
        subSpinner.setOnItemSelectedListener(new SpinnerListener(this, sineEquation ? 0 : 2));

        dialog.setView(view);
        dialog.setNegativeButton(
                owner.editorFragment.getActivity().getString(R.string.dialog_button_cancel),
                new DialogCloseClickListener(sineEquation ? 8 : 9));
        dialog.setNeutralButton(
                owner.editorFragment.getActivity().getString(R.string.dialog_button_ok),
                new OkClickListener(this, sliderRow, sineEquation ? 0 : 1));

        // Fills every label and input; because loadFromGene set all four overrides, they show the
        // record's values until a slider is dragged.
        refreshValues();
    }

    public final void updateSliderRange() {
        if (sliderRow.fourthDetailSeekBar == null || eqSpinner == null || subSpinner == null) return;
        int modeIndex = getModeIndex();
        int selectedEquation = eqSpinner.getSelectedItemPosition();
        if (sliderRow.fourthDetailSeekBar instanceof TickedSeekBar) {
            TickedSeekBar ticked = (TickedSeekBar) sliderRow.fourthDetailSeekBar;
            // When heaviside is paired with an input from 16 to 20, c lies in [0, 1], so the bar
            // fills from its left end with no centre tick; otherwise it fills from the middle with
            // a tick at 0.5.
            boolean heavisideRange = selectedEquation == 1 && modeIndex >= 16;
            ticked.setFillOriginFraction(heavisideRange ? 0.0f : 0.5f);
            ticked.setMajorTickFractions(heavisideRange ? null : new float[] {0.5f});
        }
        // Max and progress change only when the input or equation differs from the last call. c is
        // then reloaded from the record's posZ, not kept from the current slider, so switching
        // either selection brings back the saved c.
        if (modeIndex != lastMode || selectedEquation != lastSelection) {
            lastMode = modeIndex;
            lastSelection = selectedEquation;
            updating = true; // suppress refreshValues reentrancy triggered by setMax/setProgress
            try {
                // Heaviside on input 19 gets one slider step per unit, from 0 to 20; every other
                // case uses sliderResolution.
                float newMax = (selectedEquation == 1 && modeIndex == 19) ? 20f : owner.editorFragment.sliderResolution;
                sliderRow.fourthDetailSeekBar.setMax((int) newMax);
                setCProgress(owner.editorFragment.editedGenes[owner.editorFragment.selectedGeneIndex].segments[sliderRow.laneIndex].posZ);
            } finally {
                updating = false;
            }
        }
    }

    public final int getModeIndex() {
        if (subSpinner == null) return 0;
        return subSpinner.getSelectedItemPosition();
    }

    /**
     * Creates a text input attached beside the given bar; valueIndex (0 fixed, 1 a, 2 b, 3 c) is
     * passed to both of its listeners.
     */
    public final EditText addValueInput(SeekBar seekBar, final int valueIndex) {
        final EditText input = owner.editorFragment.createSliderValueInput();
        owner.editorFragment.addValueInputToSeekbar(seekBar, input, 0);
        input.setOnEditorActionListener(new SliderEditorActionListener(this, valueIndex, input, 2));
        input.setOnFocusChangeListener(new FocusListener(this, valueIndex, input));
        return input;
    }

    // Clamps a typed value to the range allowed for the given slider and equation.
    public final double clampInputValue(int valueIndex, double value, int equationIndex) {
        // In real units, the fixed value and heaviside a and b stay within the lane bounds, linear
        // and sine a stays within ±8 half-spans, and b stays within ±8 half-spans of the centre.
        // Example: bounds 0 and 1 give centre 0.5 and half-span 0.5, so linear b is limited to
        // [-3.5, 4.5].
        double centerValue = center();
        double halfRange = halfSpan();
        if (valueIndex == 0) {
            return owner.editorFragment.clamp(value, lowerBound(), upperBound());
        }
        if (valueIndex == 1) {
            if (equationIndex == 1) {
                return owner.editorFragment.clamp(value, lowerBound(), upperBound());
            }
            return owner.editorFragment.clamp(value, -8.0 * halfRange, halfRange * 8.0);
        }
        if (valueIndex == 2) {
            if (equationIndex == 1) {
                return owner.editorFragment.clamp(value, lowerBound(), upperBound());
            }
            double range = halfRange * 8.0;
            return owner.editorFragment.clamp(value, centerValue - range, centerValue + range);
        }
        // Heaviside c is limited to [-1, 1] for substances and to [0, scaleForMode] for inputs
        // 16-20, and it is rounded to a whole number for input 19. Example: 7.6 on input 19
        // becomes 8.
        if (valueIndex == 3 && equationIndex == 1) {
            int modeIndex = getModeIndex();
            double minimum = modeIndex < 16 ? -1.0 : 0.0;
            double clamped = owner.editorFragment.clamp(value, minimum, scaleForMode(modeIndex));
            return modeIndex == 19 ? Math.rint(clamped) : clamped;
        }
        // Sine c allows ±640, which is 80 × 8; linear c, and any index not matched above, is
        // limited to [-1, 1].
        if (equationIndex == 2) {
            return owner.editorFragment.clamp(value, -640.0, 640.0);
        }
        return owner.editorFragment.clamp(value, -1.0, 1.0);
    }

    /**
     * Returns fallback when input is null or when parsing throws NumberFormatException; other
     * exceptions propagate.
     */
    public final float parseInput(EditText input, float fallback) {
        if (input != null) {
            try {
                return owner.editorFragment.parseEditorFloat(input.getText().toString());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    @Override public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (updating) return;
        // Only a user drag drops a slot's override; programmatic progress changes keep it.
        if (fromUser) {
            if (seekBar == sliderRow.firstDetailSeekBar) overrides[0] = Double.NaN;
            if (seekBar == sliderRow.secondDetailSeekBar) overrides[1] = Double.NaN;
            if (seekBar == sliderRow.thirdDetailSeekBar) overrides[2] = Double.NaN;
            if (seekBar == sliderRow.fourthDetailSeekBar) overrides[3] = Double.NaN;
        }
        refreshValues();
        // The editor's preview and mode spinner colours are refreshed on every change that is not
        // suppressed, including programmatic ones.
        owner.editorFragment.refreshPreviewAndModeSpinnerColors();
    }

    @Override public final void onStopTrackingTouch(SeekBar seekBar) {}

    public final void refreshValues() {
        // Runs first, so that the c bar's max matches the current equation and input before c is
        // decoded below.
        updateSliderRange();
        // Under equation 0, b = centre + halfSpan × decoded, so b is zero at decoded = -centre /
        // halfSpan, and the third bar's fill starts there. Example: bounds 0 and 1 give -0.5 / 0.5
        // = -1, which is encoded to a progress and divided by max to get a fraction. Equations 1
        // and 2 fill from the middle.
        if (sliderRow.cellType == CellType.FLAGELLOCYTE && sliderRow.thirdDetailSeekBar instanceof TickedSeekBar) {
            int eqIndex = eqSpinner.getSelectedItemPosition();
            if (eqIndex == 1 || eqIndex == 2) {
                ((TickedSeekBar) sliderRow.thirdDetailSeekBar).setFillOriginFraction(0.5f);
            } else {
                float zeroDisplay = -center() / halfSpan();
                float zeroProgress = owner.editorFragment.encodeSignalSeekbarProgress(zeroDisplay, false);
                // Math.max with 1 keeps a zero max from causing a division by zero.
                float fraction = zeroProgress / Math.max(1f, sliderRow.thirdDetailSeekBar.getMax());
                ((TickedSeekBar) sliderRow.thirdDetailSeekBar).setFillOriginFraction(fraction);
            }
        }
        float upper = upperBound();
        float lower = lowerBound();
        float center = 0.5f * (upper + lower);
        float span = 0.5f * (upper - lower);
        // Labels use two decimals when the editor's snapAngles flag is set and three otherwise;
        // the text inputs always use three, via setInputText.
        String fixedFormat =
                owner.editorFragment.snapAngles ? "2" : "3";
        String format = "%1$,." + fixedFormat + "f";

        // With lower bound 0, the unsigned decode gives d in 0..8 and the value is lower + range ×
        // d / 8; otherwise it is centre + halfSpan × d / 8 for d in [-8, 8]. Example: bounds 0 and
        // 2 with d = 4 give 1.
        double fixedValue =
                lowerBound() == 0.0f
                        ? lowerBound()
                                + (upperBound() - lowerBound())
                                        * owner.editorFragment.decodeSignalSeekbarProgress(
                                                sliderRow.firstDetailSeekBar.getProgress(),
                                                Gene.floatMins[sliderRow.laneIndex] == 0.0f)
                                        / 8.0f
                        : center
                                + halfSpan()
                                        * owner.editorFragment.decodeSignalSeekbarProgress(
                                                sliderRow.firstDetailSeekBar.getProgress(), false)
                                        / 8.0f;
        sliderRow.firstDetailLabel.setText(
                String.format(
                        owner.editorFragment.getString(R.string.signal_val_dialog_value)
                                + " = "
                                + ("%1$,." + fixedFormat + "f"),
                        valueOr(0, fixedValue)));
        showValue(0, fixedInput, fixedValue);

        // Equations 0 and 2 read a and b as raw decoded values, up to ±8 half-spans, as stored for
        // linear and sine; equation 1 divides by 8 because heaviside stores fractions scaled by 8.
        // Example: bounds -1 and 1 with decoded 4 give linear a = 4 and heaviside a = 0.5.
        int selectedEquation = eqSpinner.getSelectedItemPosition();
        double aValue;
        double bValue;
        if (selectedEquation == 2 || selectedEquation == 0) {
            aValue = span
                    * owner.editorFragment.decodeSignalSeekbarProgress(
                            sliderRow.secondDetailSeekBar.getProgress(), false);
            bValue = center + span
                    * owner.editorFragment.decodeSignalSeekbarProgress(
                            sliderRow.thirdDetailSeekBar.getProgress(), false);
        } else {
            aValue = center
                    + halfSpan()
                            * owner.editorFragment.decodeSignalSeekbarProgress(
                                    sliderRow.secondDetailSeekBar.getProgress(), false)
                            / 8.0f;
            bValue = center
                    + halfSpan()
                            * owner.editorFragment.decodeSignalSeekbarProgress(
                                    sliderRow.thirdDetailSeekBar.getProgress(), false)
                            / 8.0f;
        }
        sliderRow.secondDetailLabel.setText(
                String.format(
                        owner.editorFragment.getString(R.string.signal_val_dialog_a_variable)
                                + " = "
                                + format,
                        valueOr(1, aValue)));
        sliderRow.thirdDetailLabel.setText(
                String.format(
                        owner.editorFragment.getString(R.string.signal_val_dialog_b_variable)
                                + " = "
                                + format,
                        valueOr(2, bValue)));
        showValue(1, aInput, aValue);
        showValue(2, bInput, bValue);

        // For c, heaviside scales readCFraction by the input's full scale, sine multiplies the
        // decoded value by 80 (undoing the /80 in setCProgress), and linear shows decoded / 8 in
        // [-1, 1]. Example: heaviside on input 17 with fraction 0.5 shows 120.
        float fractionOut =
                owner.editorFragment.decodeSignalSeekbarProgress(
                        sliderRow.fourthDetailSeekBar.getProgress(), false);
        float normalizedFraction =
                eqSpinner.getSelectedItemPosition() == 1
                        ? readCFraction()
                        : (fractionOut / 8.0f);
        float displayedValue;
        if (eqSpinner.getSelectedItemPosition() == 1) {
            displayedValue = scaleByMode(normalizedFraction);
        } else if (eqSpinner.getSelectedItemPosition() == 2) {
            displayedValue = fractionOut * 80.0f;
        } else {
            displayedValue = normalizedFraction;
        }

        sliderRow.fourthDetailLabel.setText(
                String.format(
                        owner.editorFragment.getString(R.string.signal_val_dialog_c_variable)
                                + " = "
                                + format,
                        valueOr(3, displayedValue)));
        showValue(3, cInput, displayedValue);

        updateEnabledState();
    }

    public final double valueOr(int index, double fallback) {
        return Double.isNaN(overrides[index]) ? fallback : overrides[index];
    }
    /**
     * A slot's label and its input therefore show the same number, using the override first.
     */
    public final void showValue(int index, EditText input, double shownValue) {
        double displayed = Double.isNaN(overrides[index]) ? shownValue : overrides[index];
        setInputText(input, displayed);
    }

    public final void setInputText(EditText input, double value) {
        if (input == null) return;
        input.setText(owner.editorFragment.formatSliderNumber(value, 3));
    }

    /**
     * Heaviside on inputs 16-20 reads c as a plain progress / max fraction in [0, 1], matching how
     * setCProgress writes it; every other case decodes and divides by 8. Example: progress 5 of
     * max 20 gives 0.25.
     */
    public final float readCFraction() {
        int modeIndex = getModeIndex();
        boolean heaviside = eqSpinner != null && eqSpinner.getSelectedItemPosition() == 1;
        if (heaviside && modeIndex >= 16) {
            return (float) sliderRow.fourthDetailSeekBar.getProgress() / Math.max(1, sliderRow.fourthDetailSeekBar.getMax());
        } else {
            return owner.editorFragment.decodeSignalSeekbarProgress(sliderRow.fourthDetailSeekBar.getProgress(), false) / 8.0f;
        }
    }

    /**
     * Inverse of scaleByMode, used when saving heaviside c. Substances keep c in [-1, 1]; inputs
     * 16-20 divide by their full scale and clamp to [0, 1], and input 19 is rounded first.
     * Example: 120 on input 17 gives 0.5, and 4.6 on input 19 rounds to 5 and gives 0.25.
     */
    public final float normalizeC(float value) {
        int modeIndex = getModeIndex();
        if (modeIndex < 16) return clamp(value, -1f, 1f);
        float magnitude = modeIndex == 19 ? Math.round(value) : value;
        return clamp(magnitude / scaleForMode(modeIndex), 0f, 1f);
    }

    /**
     * Values are expressed as centre ± halfSpan × fraction over the lane's bounds from Gene's
     * per-lane tables. Example: bounds -2 and 2 give centre 0 and halfSpan 2.
     */
    public final float halfSpan() {
        return (upperBound() - lowerBound()) * 0.5f;
    }
    public final float center() {
        return (lowerBound() + upperBound()) * 0.5f;
    }
    public final float lowerBound() {
        return Gene.floatMins[sliderRow.laneIndex];
    }
    public final float upperBound() {
        return Gene.floatMaxs[sliderRow.laneIndex];
    }

    /**
     * Turns a stored heaviside c fraction into input units. Substances leave it unchanged; for
     * inputs 16-20, negative fractions become 0 and the rest are multiplied by the full scale.
     * Example: 0.25 on input 19 gives 5.
     */
    public final float scaleByMode(float fraction) {
        int modeIndex = getModeIndex();
        if (modeIndex < 16) return fraction;
        return Math.max(0f, fraction) * scaleForMode(modeIndex);
    }

    /**
     * Heaviside on a non-substance input maps the fraction straight onto 0..max. Example: 0.25
     * with max 20 gives progress 5. Sine stores c as 80 times the decoded slider value, so it is
     * encoded from c / 80. Otherwise, c is encoded like the other sliders at ×8.
     */
    public final void setCProgress(float fraction) {
        int modeIndex = getModeIndex();
        // Substances allow [-1, 1] and inputs 16-20 allow [0, 1]; the sine branch encodes the
        // unclamped argument divided by 80.
        float clamped = clamp(fraction, modeIndex < 16 ? -1f : 0f, 1f);
        boolean heaviside =
                (eqSpinner != null && eqSpinner.getSelectedItemPosition() == 1);
        boolean sine = eqSpinner != null && eqSpinner.getSelectedItemPosition() == 2;
        int progress =
                (heaviside && modeIndex >= 16)
                        ? Math.round(clamped * sliderRow.fourthDetailSeekBar.getMax())
                        : sine ? owner.editorFragment.encodeSignalSeekbarProgress(fraction / 80.0f, false)
                        : owner.editorFragment.encodeSignalSeekbarProgress(clamped * 8.0f, false);
        sliderRow.fourthDetailSeekBar.setProgress(progress);
    }

    /**
     * Returns early until fixedInput is assigned; after that, each text input takes the enabled
     * flag of its bar.
     */
    public final void updateEnabledState() {
        if (fixedInput == null) return;
        fixedInput.setEnabled(sliderRow.firstDetailSeekBar.isEnabled());
        aInput.setEnabled(sliderRow.secondDetailSeekBar.isEnabled());
        bInput.setEnabled(sliderRow.thirdDetailSeekBar.isEnabled());
        cInput.setEnabled(sliderRow.fourthDetailSeekBar.isEnabled());
    }
    public final void loadFromGene(SpatialRecord record) {
        double lower = lowerBound();
        // lower + (posY + 1) / 2 × range equals centre + halfSpan × posY, so this one formula fits
        // both bound cases. Example: bounds -2 and 2 with posY 0.5 give 1 either way.
        overrides[0] = lower + ((record.posY + 1.0) * 0.5) * (upperBound() - lowerBound());
        // Heaviside (subtype 2) keeps a as a fraction around the centre and scales c by the
        // current input's full scale. For other subtypes, a is halfSpan × posX with no centre
        // offset, and c is the stored posZ as is.
        if (record.subtypeCode == 2) {
            overrides[1] = center() + halfSpan() * record.posX;
            overrides[2] = center() + halfSpan() * record.posY;
            overrides[3] = record.subtypeCode == 2 ? scaleByMode(record.posZ) : record.posZ;
            return;
        }
        overrides[1] = halfSpan() * record.posX;
        overrides[2] = center() + halfSpan() * record.posY;
        overrides[3] = record.subtypeCode == 2 ? scaleByMode(record.posZ) : record.posZ;
    }

    public static void saveToGene(SignalValueDialog dialog, SpatialRecord record) {
        // Fixed mode writes only the subtype and positions and leaves typeCode as it was. The
        // input text, or else the slider value, is clamped to the lane bounds and mapped to posY
        // in [-1, 1].
        if (dialog.fixedRadio.isChecked()) {
            float value = dialog.parseInput(dialog.fixedInput, (float) dialog.currentFixed());
            value = clamp(value, dialog.lowerBound(), dialog.upperBound());
            record.subtypeCode = 0;
            record.posX = 0.0f;
            // Both branches give the same posY, the inverse of loadFromGene. Example: bounds 0 and
            // 2 with value 1.5 give 0.75 × 2 - 1 = 0.5.
            if (dialog.lowerBound() == 0.0f) {
                record.posY = ((value - dialog.lowerBound())
                                / (dialog.upperBound() - dialog.lowerBound()))
                        * 2.0f
                        - 1.0f;
            } else {
                record.posY = (value - dialog.center()) / dialog.halfSpan();
            }
            record.posZ = 0.0f;
            return;
        }
        // Variable modes store the chosen input's spinner position as typeCode.
        record.typeCode = (short) dialog.subSpinner.getSelectedItemPosition();

        int equationIndex = dialog.eqSpinner.getSelectedItemPosition();
        // Each value comes from its text input; when the text does not parse, it comes from the
        // slider through valueFromA, valueFromB or valueFromC.
        float aValue = dialog.parseInput(dialog.aInput, (float) dialog.valueFromA(equationIndex));
        float bValue = dialog.parseInput(dialog.bInput, (float) dialog.valueFromB(equationIndex));
        float cValue = dialog.parseInput(dialog.cInput, (float) dialog.valueFromC(equationIndex));
        // Heaviside keeps a and b as fractions of halfSpan around the centre, in [-1, 1], and
        // stores c through normalizeC. Example: bounds 0 and 10 with a = 7.5 give posX (7.5 - 5) /
        // 5 = 0.5.
        if (equationIndex == 1) {
            record.subtypeCode = 2;
            record.posX = clamp(
                    (aValue - dialog.center()) / dialog.halfSpan(),
                    -1.0f,
                    1.0f);
            record.posY = clamp(
                    (bValue - dialog.center()) / dialog.halfSpan(),
                    -1.0f,
                    1.0f);
            record.posZ = dialog.normalizeC(cValue);
            return;
        }

        // Linear (1) and sine (3) store a relative to zero and b relative to the centre, each in
        // half-spans up to ±8. Sine c is kept raw within ±640 and linear c within [-1, 1].
        // Example: bounds -1 and 1 with a = 2 give posX 2.
        record.subtypeCode = (short) (equationIndex == 2 ? 3 : 1);
        record.posX = clamp(aValue / dialog.halfSpan(), -8.0f, 8.0f);
        record.posY = clamp((bValue - dialog.center()) / dialog.halfSpan(), -8.0f, 8.0f);
        record.posZ = equationIndex == 2 ? clamp(cValue, -80.0f * 8.0f, 80.0f * 8.0f) : clamp(cValue, -1.0f, 1.0f);
    }
    /**
     * Slider fallback for saveToGene, using refreshValues' a formula without overrides: equations
     * 0 and 2 use halfSpan × decoded, and equation 1 adds the centre and divides by 8.
     */
    public final float valueFromA(int eqIndex) {
        float progress =
                owner.editorFragment.decodeSignalSeekbarProgress(sliderRow.secondDetailSeekBar.getProgress(), false);
        if (eqIndex == 2 || eqIndex == 0)
            return halfSpan() * progress;
        return center() + halfSpan() * progress / 8.0f;
    }

    /**
     * Same rule for b, except that equations 0 and 2 also add the centre.
     */
    public final float valueFromB(int eqIndex) {
        float progress =
                owner.editorFragment.decodeSignalSeekbarProgress(sliderRow.thirdDetailSeekBar.getProgress(), false);
        if (eqIndex == 2 || eqIndex == 0)
            return center() + halfSpan() * progress;
        return center() + halfSpan() * progress / 8.0f;
    }

    /**
     * Same c rule as refreshValues: heaviside scales readCFraction by the input, sine multiplies
     * the decoded value by 80, and linear divides it by 8.
     */
    public final float valueFromC(int eqIndex) {
        float progress =
                owner.editorFragment.decodeSignalSeekbarProgress(
                        sliderRow.fourthDetailSeekBar.getProgress(), false);
        float rawFraction = eqIndex == 1 ? readCFraction() : (progress / 8.0f);
        return eqIndex == 1 ? scaleByMode(rawFraction) : eqIndex == 2 ? progress * 80.0f : rawFraction;
    }

    /**
     * Slider fallback for the fixed value, with the same formula as refreshValues; when
     * lowerBound() is 0 the unsigned decode applies.
     */
    public final float currentFixed() {
        if (lowerBound() == 0.0f)
            return lowerBound()
                    + (upperBound() - lowerBound())
                            * owner.editorFragment.decodeSignalSeekbarProgress(
                                    sliderRow.firstDetailSeekBar.getProgress(), true)
                            / 8.0f;
        return center()
                + halfSpan()
                        * owner.editorFragment.decodeSignalSeekbarProgress(
                                sliderRow.firstDetailSeekBar.getProgress(), false)
                        / 8.0f;
    }
}
