/*
 * Clears a static dialog reference when that dialog is dismissed, with kind choosing the field:
 * ChallengeManager.activeDialog for kind 0, CellLabUtils.updateDialog otherwise.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;

/**
 * Clears the static reference to a dialog once that dialog is dismissed.
 */
public final class DialogDismissClearer implements DialogInterface.OnDismissListener {

    static final int CHALLENGE_ACTIVATION = 0;

    public final int kind;

    public DialogDismissClearer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case CHALLENGE_ACTIVATION:
                // The identity check leaves the field alone if a newer dialog was stored there
                // after this one was shown.
                if (ChallengeManager.activeDialog == dialog) {
                    ChallengeManager.activeDialog = null;
                }
                break;
            default:
                if (CellLabUtils.updateDialog == dialog) {
                    CellLabUtils.updateDialog = null;
                }
                break;
        }
    }
}
