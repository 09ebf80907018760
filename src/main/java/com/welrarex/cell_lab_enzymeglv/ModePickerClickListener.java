/*
 * Each instance is bound at construction to one spinner, key and mode, and its click only forwards
 * these to GenomeEditorFragment.handleModePickerAction.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.Spinner;

/**
 * A click handler that forwards a mode-picker action to the fragment for the given spinner and
 * spinner key.
 */
public final class ModePickerClickListener implements View.OnClickListener {

    public final int mode;

    public final GenomeEditorFragment fragment;

    public final Spinner spinner;

    public final int spinnerKey;

    public ModePickerClickListener(GenomeEditorFragment fragment, final int spinnerKey, Spinner spinner, final int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.spinner = spinner;
        this.spinnerKey = spinnerKey;
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 passes false as the last argument; every other mode value, not only 1, passes
        // true.
        switch (this.mode) {
            case 0:
                fragment.handleModePickerAction(spinner, spinnerKey, false);
                break;
            default:
                fragment.handleModePickerAction(spinner, spinnerKey, true);
                break;
        }
    }
}
