/*
 * Reacts to spinner picks in a SignalValueDialog. Modes 0 and 2 set the index-3 override to NaN,
 * so that value is recomputed, and then refresh the values. Any other mode enables the row's
 * fourth detail seek bar only when the variable radio is checked and the equation spinner is at
 * position 1 or 2. It then updates the enabled states and refreshes.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final SignalValueDialog dialog;

    public SpinnerListener(SignalValueDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mode == 0) {
                dialog.overrides[3] = Double.NaN;
                dialog.refreshValues();
                return;
            }
            if (mode == 2) {
                dialog.overrides[3] = Double.NaN;
                dialog.refreshValues();
                return;
            }
            dialog.sliderRow.fourthDetailSeekBar.setEnabled(dialog.variableRadio.isChecked() && (dialog.eqSpinner.getSelectedItemPosition() == 2 || dialog.eqSpinner.getSelectedItemPosition() == 1));
            dialog.updateEnabledState();
            dialog.refreshValues();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

}
