/*
 * Closes the dialog whose button was pressed. Kind 11 dismisses it, and every other kind, listed
 * or not, cancels it, so any cancel listener set on the dialog runs for every kind except 11.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;

public final class DialogCloseClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DialogCloseClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 18:
                dialog.cancel();
                break;
            // dismiss closes the dialog without calling its OnCancelListener, which cancel would
            // call first.
            case 11:
                dialog.dismiss();
                break;
            case 0:
            case 14:
            case 15:
            case 16:
            case 17:
            default:
                dialog.cancel();
                break;
        }
    }
}
