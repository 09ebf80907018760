/*
 * When a gangliocyte number field loses focus, rewrites its text from element 0 of its shared
 * value array and hides the keyboard, so text typed but not committed with the done action is
 * replaced by the stored value.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.EditText;

public final class NumberFocusListener implements View.OnFocusChangeListener {
    public final GenomeEditorFragment fragment;
    public final EditText input;
    public final float[] values;

    public NumberFocusListener(GenomeEditorFragment fragment, EditText input, float[] values) {
        this.fragment = fragment;
        this.input = input;
        this.values = values;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            fragment.setGangliocyteNumberInputText(input, values[0], true);
            fragment.hideKeyboardForView(v);
        }
    }
}
