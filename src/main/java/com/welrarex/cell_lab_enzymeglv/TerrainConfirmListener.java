/*
 * Dialog button handler that runs the optional before task, then asks the activity to generate
 * terrain (kind 0) or apply terrain parameters (any other kind) and sterilize, passing the after
 * task along, and finally plays sound effect 11.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;

public final class TerrainConfirmListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final LabActivity activity;
    public final Runnable before;
    public final Runnable after;

    public TerrainConfirmListener(LabActivity activity, Runnable before, Runnable after, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.before = before;
        this.after = after;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // A null before task is skipped.
                if (before != null) before.run();
                // The after task is handed to the activity method rather than run here.
                activity.generateTerrainAndSterilize(after);
                activity.playSoundEffect((short) 11);
                break;
            default:
                if (before != null) before.run();
                activity.applyTerrainParametersAndSterilize(after);
                activity.playSoundEffect((short) 11);
                break;
        }
    }
}
