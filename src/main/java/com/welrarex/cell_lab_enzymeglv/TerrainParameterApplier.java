/*
 * Applies the text typed for one terrain parameter. It parses the text, clamps it to [0, 1],
 * stores it through the activity, moves the seek bar to match and rewrites the field in the
 * activity's format. The shared updating[0] flag is true only while the seek bar is moved from
 * here. Unparsable text restores the field from the stored value.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.EditText;

public final class TerrainParameterApplier implements Runnable {
    public final TickedSeekBar seekBar;
    public final EditText input;
    public final LabActivity activity;
    public final int terrainIndex;
    public final boolean[] updating;
    public final Runnable onApplied;

    public TerrainParameterApplier(LabActivity activity, EditText input, int terrainIndex, boolean[] updating, TickedSeekBar seekBar, Runnable onApplied) {
        this.activity = activity;
        this.input = input;
        this.terrainIndex = terrainIndex;
        this.updating = updating;
        this.seekBar = seekBar;
        this.onApplied = onApplied;
    }

    @Override
    public final void run() {
        boolean[] updating = this.updating;
        int terrainIndex = this.terrainIndex;
        EditText input = this.input;
        LabActivity activity = this.activity;
        try {
            // Clamped after trimming, e.g. "1.7" becomes 1.0, "-0.2" becomes 0.0, and " 0.35 "
            // becomes 0.35.
            float value = Math.max(0.0F, Math.min(1.0F, Float.parseFloat(input.getText().toString().trim())));
            activity.setTerrainParameterValue(terrainIndex, value);
            updating[0] = true;
            seekBar.setProgress(activity.terrainProgressForValue(value));
            updating[0] = false;
            input.setText(activity.formatTerrainParameter(value));
            // Only in border mode 1 are the parameters marked dirty and the onApplied callback
            // run, in that order.
            if (activity.activeEnvironment.borderMode == 1) {
                activity.terrainParametersDirty = true;
                this.onApplied.run();
            }
        } catch (NumberFormatException e) {
            // Empty or non-numeric text changes no stored value; only the field is reset.
            input.setText(activity.formatTerrainParameter(activity.getTerrainParameterValue(terrainIndex)));
        }
    }
}
