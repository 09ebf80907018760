package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.EditText;

/**
 * Leaving a row's value field applies it as Done does (see SliderInputActionListener for the
 * kinds) and hides the keyboard.
 */
public final class SliderInputFocusListener implements View.OnFocusChangeListener {
    public final Object row;
    public final int kind;

    public SliderInputFocusListener(Object row, int kind) {
        this.row = row;
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            SliderInputActionListener.apply(row, kind, (EditText) v);
            SliderInputActionListener.fragmentOf(row, kind).hideKeyboardForView(v);
        }
    }
}
