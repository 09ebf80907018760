/*
 * When one of a SignalValueDialog's four number fields loses focus, rewrites its text from the
 * dialog's state and hides the keyboard, so typed text is replaced by the value in effect for that
 * index.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.EditText;

public final class FocusListener implements View.OnFocusChangeListener {
    public final SignalValueDialog dialog;
    public final int index;
    public final EditText input;

    public FocusListener(SignalValueDialog dialog, int index, EditText input) {
        this.dialog = dialog;
        this.index = index;
        this.input = input;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // A non-NaN entry in overrides is a value set for this index. NaN means there is none,
            // so the value is recomputed from the fixed setting for index 0 or from A, B or C
            // under the selected equation. A missing equation spinner counts as position 0.
            if (!Double.isNaN(dialog.overrides[index])) {
                dialog.setInputText(input, dialog.overrides[index]);
            } else {
                int eq = dialog.eqSpinner == null ? 0 : dialog.eqSpinner.getSelectedItemPosition();
                if (index == 0) {
                    dialog.setInputText(input, dialog.currentFixed());
                } else if (index == 1) {
                    dialog.setInputText(input, dialog.valueFromA(eq));
                } else if (index == 2) {
                    dialog.setInputText(input, dialog.valueFromB(eq));
                } else {
                    dialog.setInputText(input, dialog.valueFromC(eq));
                }
            }
            dialog.owner.editorFragment.hideKeyboardForView(v);
        }
    }
}
