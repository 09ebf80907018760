/*
 * On dialog dismissal, restores the snapshot through the activity if restoreFlags[0] is set and
 * suppression is off.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;

public final class EnvironmentRestoreListener implements DialogInterface.OnDismissListener {
    /**
     * Read only at dismiss time, so the array's holder can change element 0 later.
     */
    public final boolean[] restoreFlags;

    public final EnvironmentHolder snapshot;

    public final LabActivity activity;

    public EnvironmentRestoreListener(LabActivity activity, boolean[] restoreFlags, EnvironmentHolder snapshot) {
        this.activity = activity;
        this.restoreFlags = restoreFlags;
        this.snapshot = snapshot;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        if (restoreFlags[0] && !activity.suppressEnvironmentRestoreOnDismiss) {
            activity.restoreEnvironmentDialogSnapshot(snapshot);
        }
    }
}
