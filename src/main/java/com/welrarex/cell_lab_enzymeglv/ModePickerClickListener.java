package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.Spinner;

/**
 * A click handler that forwards a mode-picker action to the fragment for the given spinner and
 * index.
 */
public final class ModePickerClickListener implements View.OnClickListener {

    public final int mode;

    public final GenomeEditorFragment fragment;

    public final Spinner spinner;

    public final int index;

    public ModePickerClickListener(GenomeEditorFragment fragment, final int index, Spinner spinner, final int n) {
        this.mode = n;
        this.fragment = fragment;
        this.spinner = spinner;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 passes false, and any other value passes true.
        switch (this.mode) {
            case 0:
                fragment.handleModePickerAction(spinner, index, false);
                break;
            default:
                fragment.handleModePickerAction(spinner, index, true);
                break;
        }
    }
}
