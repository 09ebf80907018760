/*
 * When a slider's text field loses focus, asks the owning editor fragment to update that slider
 * from its input and then hides the keyboard. Kind 0 expects an EnvironmentEditorFragment and any
 * other kind a GenomeEditorFragment.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;
import android.view.View;

// Commits a slider value input when it loses focus.
public final class SliderFocusListener implements View.OnFocusChangeListener {

    public final int kind;
    public final Fragment fragment;
    public final int sliderIndex;

    public SliderFocusListener(Fragment fragment, int sliderIndex, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.sliderIndex = sliderIndex;
    }
    @Override public final void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            // Only losing focus triggers the update, so moving into the field leaves the slider as
            // it was; both branches pass true to the fragment's update call.
            case 0 -> { if (!hasFocus) { EnvironmentEditorFragment f = (EnvironmentEditorFragment) fragment; f.updateSliderValueInput(sliderIndex, true); f.hideKeyboardForView(v); } }
            default -> { if (!hasFocus) { GenomeEditorFragment f = (GenomeEditorFragment) fragment; f.updateFixedSliderValueInput(sliderIndex, true); f.hideKeyboardForView(v); } }
        }
    }
}
