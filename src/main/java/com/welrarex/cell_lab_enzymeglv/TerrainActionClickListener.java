/*
 * Button handler that picks one of three terrain confirmations by the action code given at
 * construction. Each confirmation receives a DeferredCall built from this listener and a numeric
 * code, which carries out the chosen work.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.view.View;

public final class TerrainActionClickListener implements View.OnClickListener {

    public final int action;
    public final LabActivity activity;
    public final Runnable onDone;
    public final AlertDialog[] dialogs;

    public TerrainActionClickListener(LabActivity labActivity, Runnable runnable, AlertDialog[] alertDialogArr, int i) {
        this.action = i;
        this.activity = labActivity;
        this.onDone = runnable;
        this.dialogs = alertDialogArr;
    }

    @Override
    public final void onClick(View v) {
        // Each case only shows a confirmation. The work runs later through the DeferredCall it
        // is given.
        switch (this.action) {
            case 0:
                LabActivity labActivity = this.activity;
                DeferredCall generateTerrain = new DeferredCall(this, 16);
                labActivity.showGenerateTerrainConfirmation(generateTerrain, null);
                break;
            case 1:
                this.activity.showApplyTerrainConfirmation(new DeferredCall(this, 17), null);
                break;
            // Any action other than 0 or 1 leads to the clear confirmation.
            default:
                this.activity.showClearTerrainConfirmation(new DeferredCall(this, 18));
                break;
        }
    }
}
