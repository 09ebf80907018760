/*
 * Click listener that flips the checked state of its check box on each click; every branch of the
 * switch on mode performs the same toggle.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxToggler implements View.OnClickListener {
    public final CheckBox checkBox;
    public final int mode;

    public CheckBoxToggler(CheckBox checkBox, int mode) {
        this.mode = mode;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View view) {
        switch(this.mode) {
            case 0:
                this.checkBox.setChecked(!this.checkBox.isChecked());
                break;
            default:
                this.checkBox.setChecked(!this.checkBox.isChecked());
        }

    }
}
