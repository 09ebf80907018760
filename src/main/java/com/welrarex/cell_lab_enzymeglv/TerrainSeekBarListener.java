/*
 * Keeps one terrain parameter, its text field and its seekbar in step. A user move is snapped,
 * converted to a value, stored through the activity and shown as text. In border mode 1 it is also
 * marked dirty and pushed live through the callback. Releasing the bar writes the final value and
 * text again.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.EditText;
import android.widget.SeekBar;

/** SeekBar change listener for a terrain parameter row; mirrors the value into the text field (live + commit). */
public final class TerrainSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final LabActivity activity;
    public final boolean[] updating;
    public final int parameterIndex;
    public final EditText valueText;
    public final Runnable onValueChanged;

    public TerrainSeekBarListener(LabActivity activity, boolean[] updating, int parameterIndex, EditText valueText, Runnable onValueChanged) {
        this.activity = activity;
        this.updating = updating;
        this.parameterIndex = parameterIndex;
        this.valueText = valueText;
        this.onValueChanged = onValueChanged;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made from code, and any made while the shared flag is set, are ignored, so
        // programmatic setProgress calls never feed back into the parameter.
        if (this.updating[0] || !fromUser) {
            return;
        }
        LabActivity a = this.activity;
        int adjusted = a.snapTerrainProgress(progress);
        if (adjusted!=progress) {
            // The flag wraps the snapping setProgress so that change does not re-enter this
            // method.
            this.updating[0] = true;
            seekBar.setProgress(adjusted);
            this.updating[0] = false;
            progress = adjusted;
        }
        float value = a.terrainValueForProgress(progress);
        a.setTerrainParameterValue(this.parameterIndex, value);
        this.valueText.setText(a.formatTerrainParameter(value));
        if (a.activeEnvironment.borderMode==1) {
            a.terrainParametersDirty = true;
            this.onValueChanged.run();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Runs in every border mode but neither marks the parameters dirty nor runs the callback.
        int progress = seekBar.getProgress();
        LabActivity a = this.activity;
        float value = a.terrainValueForProgress(progress);
        a.setTerrainParameterValue(this.parameterIndex, value);
        this.valueText.setText(a.formatTerrainParameter(value));
    }
}
