/*
 * Turning the toggle stores the snap choice on the activity, redraws the ticks of every seekbar in
 * the list, and then plays a sound.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.CompoundButton;

import java.util.ArrayList;

/** Checked listener for the terrain snap toggle — updates snapping and the ticks of all given seekbars. */
public final class TerrainSnapToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final LabActivity activity;
    public final ArrayList<TickedSeekBar> tickedBars;

    public TerrainSnapToggleListener(LabActivity activity, ArrayList<TickedSeekBar> tickedBars) {
        this.activity = activity;
        this.tickedBars = tickedBars;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The flag is stored first, so each updateTerrainParameterTicks call below sees the new
        // setting.
        activity.environmentTerrainSnapValues = isChecked;
        for (TickedSeekBar bar : this.tickedBars) {
            activity.updateTerrainParameterTicks(bar);
        }
        activity.playSoundEffect((short) 11);
    }
}
