/*
 * A Runnable that, when run, applies the theme to its dialog in mode 0 and uses the general dialog
 * styling in any other mode.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;

public final class DialogDismissTask implements Runnable {
    public final int mode;
    public final AlertDialog dialog;

    public DialogDismissTask(AlertDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> WindowStyleHelper.applyThemeToDialog(dialog);
            default -> WindowStyleHelper.styleDialog(dialog);
        }
    }
}
