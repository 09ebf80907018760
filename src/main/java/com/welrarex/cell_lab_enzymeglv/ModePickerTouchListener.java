/*
 * Replaces a mode spinner's own tap handling with the fragment's custom picker popup, which is
 * opened with the spinner and its key when the finger lifts.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

/** OnTouchListener registered on mode spinners to show the custom picker popup on ACTION_UP. */
public final class ModePickerTouchListener implements View.OnTouchListener {
    public final GenomeEditorFragment fragment;
    public final Spinner spinner;
    public final int spinnerKey;

    public ModePickerTouchListener(GenomeEditorFragment fragment, Spinner spinner, int spinnerKey) {
        this.fragment = fragment;
        this.spinner = spinner;
        this.spinnerKey = spinnerKey;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.showModePickerPopup(this.spinner, this.spinnerKey, false);
        }
        // Returning true for every event, ACTION_DOWN included, keeps the spinner's default
        // handling from opening its own dropdown.
        return true; // consume
    }
}
