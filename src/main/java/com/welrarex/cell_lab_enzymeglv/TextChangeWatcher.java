package com.welrarex.cell_lab_enzymeglv;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public final class TextChangeWatcher implements TextWatcher {
    public final PlateFreezerFragment fragment;

    public final EditText countInput;

    public final EditText intInput;

    public final EditText valueInput;

    public final EditText rateInput;

    public final EditText thirdInput;

    public final Spinner spinner;

    public final TextView usageLabel;

    public TextChangeWatcher(PlateFreezerFragment fragment, EditText countInput, EditText intInput, EditText valueInput, EditText rateInput, EditText thirdInput, Spinner spinner, TextView usageLabel) {
        this.fragment = fragment;
        this.countInput = countInput;
        this.intInput = intInput;
        this.valueInput = valueInput;
        this.rateInput = rateInput;
        this.thirdInput = thirdInput;
        this.spinner = spinner;
        this.usageLabel = usageLabel;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Parsing stops at the first bad field. width starts at -1 and the later values at 0, so
        // any failure fails the check below. For example, "12", "0", "1.5", "2", "3" passes, and
        // an empty first field leaves -1.
        int width = -1;
        int height = 0;
        double doubleA = 0.0;
        double doubleB = 0.0;
        double thirdValue = 0.0;
        try {
            width = Integer.parseInt(this.countInput.getText().toString());
            height = Integer.parseInt(this.intInput.getText().toString());
            doubleA = Double.parseDouble(this.valueInput.getText().toString());
            doubleB = Double.parseDouble(this.rateInput.getText().toString());
            thirdValue = Double.parseDouble(this.thirdInput.getText().toString());
        } catch (NumberFormatException e) {
        }

        // height may be 0. The other four values must be positive.
        if (width > 0 && doubleA > 0 && height >= 0 && doubleB > 0 && thirdValue > 0) {
            int type = this.spinner.getSelectedItemPosition();
            Environment environment = this.fragment.buildAdvancedEnvironment(width, height, doubleA, type, doubleB, thirdValue);
            this.fragment.updateAdvancedUsageLabel(this.usageLabel, environment, this.fragment.advancedPlateSizeTooSmall(type, doubleA, doubleB, thirdValue));
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }
}
