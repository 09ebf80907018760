/*
 * Runs the LabActivity action for whichever dialog this listener is attached to, chosen by mode,
 * with which as the picked button or row. The temperature, substance injector, UI style and
 * thumbnail pickers map the row to a setting or capture. The other modes each make one activity
 * call, such as finishing, resetting, opening a picker or returning a donate result.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * ClickListener for LabActivity's various dialogs.
 */
public final class LabDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final LabActivity activity;

    /**
     * Creates a LabDialogClickListener which implements actions for LabActivity's various dialogs.
     * 
     * @param activity The LabActivity that spawned the dialog.
     * @param mode Selects which dialog action this listener performs.
     */
    public LabDialogClickListener(LabActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0: {
            // With slow motion the list has four rows, mapped 0→0, 1→3, 2→1 and 3→2. Without it,
            // three rows map straight to 0, 1 and 2. Any other row does nothing.
            if (activity.slowMotionAvailable) {
                if (which == 0) {
                    activity.selectTemperatureMode(0);
                }
                if (which == 1) {
                    activity.selectTemperatureMode(3);
                }
                if (which == 2) {
                    activity.selectTemperatureMode(1);
                }
                if (which == 3) {
                    activity.selectTemperatureMode(2);
                }
            } else {
                if (which == 0) {
                    activity.selectTemperatureMode(0);
                }
                if (which == 1) {
                    activity.selectTemperatureMode(1);
                }
                if (which == 2) {
                    activity.selectTemperatureMode(2);
                }
            }
            break;
        }
        case 1: {
            // The result carries go_to_donate=1 back to the caller. This branch does not finish
            // the activity.
            final Intent result = new Intent();
            result.putExtra("go_to_donate", 1);
            activity.setResult(LabActivity.RESULT_OK, result);
            break;
        }
        case 2: {
            activity.finish();
            break;
        }
        case 3: {
            // The row index is used as the injector type as it is.
            activity.selectedSubstanceInjectorType = which;
            activity.applySubstanceInjectorSelectionToRenderer();
            activity.playSoundEffect((short) 11);
            dialog.dismiss();
            break;
        }
        case 4: {
            activity.requestSterilizeOrChallengeReset();
            break;
        }
        case 5: {
            activity.showLensFilterPicker();
            break;
        }
        case 6: {
            activity.showUiStylePicker();
            break;
        }
        case 7: {
            // Rows outside 0 to 1 are stored as style 0. For example, which 5 saves 0.
            final int idx = (which >= 0 && which < 2) ? which : 0;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            prefs.edit().putInt("hydra_ui_style", idx).apply();
            activity.playSoundEffect((short) 11);
            dialog.dismiss();
            // Row 0 styles the decor view with true, and every other row with false.
            if (which == 0) {
                WindowStyleHelper.styleView(activity.getWindow().getDecorView(), true);
            } else {
                WindowStyleHelper.styleView(activity.getWindow().getDecorView(), false);
            }
            // The interface-settings editor, when open, shows its preview in the new style.
            activity.scheduleUiEditorPreviewRefresh();
            break;
        }
        case 8: {
            // Row 0 captures the plate, row 1 captures the genome from the editor, and any other
            // row captures the genome from the plate.
            if (which == 0) {
                activity.capturePlateThumbnail();
            } else if (which == 1) {
                activity.captureGenomeThumbnailFromEditor();
            } else {
                activity.captureGenomeThumbnailFromPlate();
            }
            break;
        }
        default: {
            activity.finishAfterChallengePrompts();
            break;
        }
        }
    }
}
