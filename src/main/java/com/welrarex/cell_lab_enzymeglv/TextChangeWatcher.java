/*
 * Recomputes the advanced plate usage label whenever any of the five numeric fields is edited.
 * Each change parses all five fields. Only when every value is valid does it build an Environment
 * from them and the spinner's type, and pass it with a too-small-plate flag to the fragment's
 * label update. Invalid input leaves the label as it was.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public final class TextChangeWatcher implements TextWatcher {
    public final PlateFreezerFragment fragment;

    public final EditText cellCountInput;

    public final EditText foodCountInput;

    public final EditText foodDiameterInput;

    public final EditText plateWidthInput;

    public final EditText plateHeightInput;

    /**
     * Its selected position is passed as the type to both fragment calls below.
     */
    public final Spinner spinner;

    public final TextView usageLabel;

    public TextChangeWatcher(PlateFreezerFragment fragment, EditText cellCountInput, EditText foodCountInput, EditText foodDiameterInput, EditText plateWidthInput, EditText plateHeightInput, Spinner spinner, TextView usageLabel) {
        this.fragment = fragment;
        this.cellCountInput = cellCountInput;
        this.foodCountInput = foodCountInput;
        this.foodDiameterInput = foodDiameterInput;
        this.plateWidthInput = plateWidthInput;
        this.plateHeightInput = plateHeightInput;
        this.spinner = spinner;
        this.usageLabel = usageLabel;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Parsing stops at the first bad field. cellCount starts at -1 and the later values at 0, so
        // any failure fails the check below. For example, "12", "0", "1.5", "2", "3" passes, and
        // an empty first field leaves -1.
        int cellCount = -1;
        int foodCount = 0;
        double foodDiameter = 0.0;
        double plateWidth = 0.0;
        double plateHeight = 0.0;
        try {
            // Integer.parseInt rejects decimals and blanks, so "12.0" or "" stops parsing here
            // with cellCount still -1.
            cellCount = Integer.parseInt(this.cellCountInput.getText().toString());
            foodCount = Integer.parseInt(this.foodCountInput.getText().toString());
            // Double.parseDouble accepts forms like "1.5" or "1e2". The text "NaN" parses but then
            // fails every > 0 check.
            foodDiameter = Double.parseDouble(this.foodDiameterInput.getText().toString());
            plateWidth = Double.parseDouble(this.plateWidthInput.getText().toString());
            plateHeight = Double.parseDouble(this.plateHeightInput.getText().toString());
        } catch (NumberFormatException e) {
        }

        // foodCount may be 0. The other four values must be positive.
        if (cellCount > 0 && foodDiameter > 0 && foodCount >= 0 && plateWidth > 0 && plateHeight > 0) {
            // The spinner is read at the moment of the text edit; changing the spinner alone does
            // not trigger this watcher.
            int type = this.spinner.getSelectedItemPosition();
            Environment environment = this.fragment.buildAdvancedEnvironment(cellCount, foodCount, foodDiameter, type, plateWidth, plateHeight);
            // The too-small check uses the same values and is passed as a flag, so the label is
            // updated whether or not the plate is too small.
            this.fragment.updateAdvancedUsageLabel(this.usageLabel, environment, this.fragment.advancedPlateSizeTooSmall(type, foodDiameter, plateWidth, plateHeight));
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }
}
