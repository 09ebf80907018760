/*
 * Routes a click by kind. Kind 0 treats the target as the genome editor fragment and selects the
 * mode given by the two stored arguments. Every other kind treats the target as the lab activity
 * and opens terrain parameter help with those arguments.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

/** Click listener for mode swatches in custom mode-picker popups (kind 0) and
 *  terrain parameter help (other kinds).
 */
public final class ModeOrHelpClickListener implements View.OnClickListener {
    public final Object target;
    public final int firstArg;
    public final int secondArg;
    public final int kind;

    public ModeOrHelpClickListener(Object target, int firstArg, int secondArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public void onClick(View v) {
        switch (this.kind) {
            case 0: {
                GenomeEditorFragment f = (GenomeEditorFragment) this.target;
                // The open picker popup, if there is one, is dismissed before the selection is
                // applied.
                if (f.activeModePickerPopup!=null) {
                    f.activeModePickerPopup.dismiss();
                }
                f.selectModeFromCustomPicker(this.firstArg, this.secondArg);
                return;
            }
            default: {
                LabActivity a = (LabActivity) this.target;
                a.showTerrainParameterHelp(this.firstArg, this.secondArg);
                return;
            }
        }
    }
}
