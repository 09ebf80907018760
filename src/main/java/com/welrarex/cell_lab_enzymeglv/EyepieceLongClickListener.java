/*
 * Handles a long press on the eyepiece by playing a sound effect and opening its options dialog;
 * returning true consumes the press.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

public final class EyepieceLongClickListener implements View.OnLongClickListener {

    public final LabActivity activity;

    public EyepieceLongClickListener(LabActivity labActivity) {
        this.activity = labActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        activity.playSoundEffect((short) 9);
        activity.showEyepieceOptionsDialog();
        return true;
    }
}
