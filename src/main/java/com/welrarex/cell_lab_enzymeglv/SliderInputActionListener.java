/*
 * Turns the Done key on a row's number field into a stored model value. onEditorAction finds the
 * owning GenomeEditorFragment through fragmentOf, lets that fragment judge whether the action
 * counts as Done, then calls apply and drops focus. apply and fragmentOf are static so that
 * SliderInputFocusListener reuses the same casts and writes. fragmentOf and apply must cast row
 * the same way, since both switch on the same kind.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Done on a row's value field applies the typed value. Kind 0 is a GeneSliderRow, kind 2 a
 * LaneSliderRow lane (mapped from the lane's min..max onto posY in [-1, 1]) and any other kind the
 * StemRandomizePanel's bias in [-1, 1].
 */
public final class SliderInputActionListener implements TextView.OnEditorActionListener {
    /**
     * Cast to GeneSliderRow, LaneSliderRow or StemRandomizePanel according to kind, so a
     * mismatched row and kind throw ClassCastException on the first event.
     */
    public final Object row;
    public final int kind;

    public SliderInputActionListener(Object row, int kind) {
        this.row = row;
        this.kind = kind;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        GenomeEditorFragment fragment = fragmentOf(row, kind);
        // Returning false leaves any other action to the field's default handling.
        if (!fragment.isDoneEditorAction(actionId, event)) {
            return false;
        }
        apply(row, kind, (EditText) v);
        fragment.hideKeyboardForView(v);
        v.clearFocus();
        return true;
    }

    static GenomeEditorFragment fragmentOf(Object row, int kind) {
        switch (kind) {
            case 0:
                return ((GeneSliderRow) row).fragment;
            case 2:
                return ((LaneSliderRow) row).editorFragment;
            default:
                return ((StemRandomizePanel) row).editor;
        }
    }

    /** Parses and stores the field's value; unparsable text shows the stored value again. */
    static void apply(Object row, int kind, EditText input) {
        switch (kind) {
            case 0: {
                ((GeneSliderRow) row).applyValueInput(input);
                return;
            }
            case 2: {
                LaneSliderRow lane = (LaneSliderRow) row;
                GenomeEditorFragment fragment = lane.editorFragment;
                try {
                    float value = fragment.parseEditorFloat(input.getText().toString());
                    float min = Gene.floatMins[lane.laneIndex];
                    float max = Gene.floatMaxs[lane.laneIndex];
                    value = (float) fragment.clamp(value, min, max);
                    // The clamped value is mapped linearly from min..max onto -1..1: with min 0
                    // and max 10, a typed 7.5 becomes 7.5 / 10 * 2 - 1 = 0.5.
                    fragment.editedGenes[fragment.selectedGeneIndex].segments[lane.laneIndex].posY = (value - min) / (max - min) * 2.0f - 1.0f;
                    lane.refreshView();
                    lane.refreshValueText(true);
                    fragment.refreshPreviewAndModeSpinnerColors();
                } catch (NumberFormatException e) {
                    // The parse fails before anything is written, so the gene keeps its old posY.
                    lane.refreshValueText(true);
                }
                return;
            }
            default: {
                StemRandomizePanel panel = (StemRandomizePanel) row;
                GenomeEditorFragment fragment = panel.editor;
                try {
                    // Input outside the slider's range is clamped to it, so a typed 5 is stored as
                    // 1.
                    float value = (float) fragment.clamp(fragment.parseEditorFloat(input.getText().toString()), -1.0, 1.0);
                    fragment.editedGenes[fragment.selectedGeneIndex].bias = value;
                    // The bias in -1..1 is mapped back onto 0..sliderResolution: with resolution
                    // 100, bias 0.3 gives round(1.3 / 2 * 100) = 65.
                    panel.sliderBar.setProgress(Math.round((value + 1.0f) / 2.0f * fragment.sliderResolution));
                    panel.updateValueText(true);
                    fragment.refreshPreviewAndModeSpinnerColors();
                } catch (NumberFormatException e) {
                    panel.updateValueText(true);
                }
                return;
            }
        }
    }
}
