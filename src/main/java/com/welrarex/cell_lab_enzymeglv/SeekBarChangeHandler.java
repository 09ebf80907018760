/*
 * Seek bar listener with two behaviors, fixed by which constructor is used. Mode 0 turns the
 * gangliocyte slider position into an amount, stores it and refreshes the editor. Mode 1 turns the
 * slider into an injector angle, can snap it to 15 degrees, and updates the text and preview. Both
 * modes act only in onProgressChanged; the tracking callbacks do nothing. values and extra are
 * untyped, and their types depend on mode.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

public final class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener
{
    public final int mode;
    public final Fragment fragment;
    /**
     * In mode 0 this is a float[] whose slot 0 holds the amount. In mode 1 it is a boolean[] whose
     * slot 0 is the guard flag shared with InjectorAngleEditorActionListener.
     */
    public final Object values;
    public final EditText valueText;
    /**
     * A Runnable in mode 0, which may be null. A CheckBox that switches snapping in mode 1.
     */
    public final Object extra;

    public SeekBarChangeHandler(GenomeEditorFragment fragment, float[] values, EditText valueText, Runnable extra)
    {
        mode = 0;
        this.fragment = fragment;
        this.values = values;
        this.valueText = valueText;
        this.extra = extra;
    }

    public SeekBarChangeHandler(MicroscopeFragment fragment, boolean[] flags, CheckBox snap, EditText angle)
    {
        mode = 1;
        this.fragment = fragment;
        this.values = flags;
        this.extra = snap;
        this.valueText = angle;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
    {
        switch (mode)
        {
            case 0:
            {
                // Only changes made by the user are written back. setProgress calls from code do
                // not overwrite the stored amount.
                if (fromUser)
                {
                    float amount = ((GenomeEditorFragment) this.fragment).gangliocyteProgressToAmount(progress);
                    ((float[])this.values)[0] = amount;
                    ((GenomeEditorFragment) this.fragment).setGangliocyteNumberInputText(this.valueText, ((float[])this.values)[0]);
                    ((GenomeEditorFragment) this.fragment).refreshPreviewAndModeSpinnerColors();

                    // The optional callback runs after the stored value, text and colors have been
                    // updated.
                    if (this.extra != null)
                    {
                        ((Runnable) this.extra).run();
                    }
                }

                break;
            }
            case 1:
            {
                // values[0] is set while the progress is changed programmatically
                if (fromUser && !((boolean[]) this.values)[0])
                {
                    // Tenths of a degree offset by 180. For example, progress 1350 gives -45.0, 0
                    // gives -180 and 3600 gives 180.
                    float angle = progress / 10.0f - 180.0f;
                    boolean snapByFifteen = ((CheckBox) this.extra).isChecked();
                    if (snapByFifteen)
                    {
                        // For example, -47.3 / 15 = -3.15, which rounds to -3, giving -45. The bar
                        // then moves to progress 1350 with the guard raised, so the callback that
                        // call triggers is ignored.
                        angle = Math.round(angle / 15.0f) * 15.0f;
                        ((boolean[]) this.values)[0] = true;
                        bar.setProgress(Math.round((180.0f + angle) * 10.0f));
                        ((boolean[]) this.values)[0] = false;
                    }
                    // Text and preview use the snapped angle when snapping is on.
                    this.valueText.setText(MicroscopeFragment.formatInjectorAngle(angle));
                    ((MicroscopeFragment) this.fragment).queueGenomeInjectorPreviewAngle(angle);
                }

                break;
            }
        }
    }

    /**
     * Neither mode does anything when tracking starts or stops.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar bar)
    {
        switch (mode)
        {
            case 0:
            {
                break;
            }
            case 1:
            {
                break;
            }
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
        switch (mode)
        {
            case 0:
            {
                break;
            }
            case 1:
            {

                break;
            }
        }
    }
}
