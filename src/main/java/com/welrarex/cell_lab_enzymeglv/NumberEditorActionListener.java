/*
 * Commits a typed gangliocyte amount when a done editor action arrives. The value parsed into
 * element 0 of the shared array sets the seek bar, and the field is rewritten in its formatted
 * form. The keyboard and focus are then dropped and the preview refreshed before the optional
 * onDone hook runs.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public final class NumberEditorActionListener implements TextView.OnEditorActionListener {
    public final GenomeEditorFragment fragment;
    public final float[] values;
    public final EditText text;
    public final SeekBar seekBar;
    public final Runnable onDone;

    public NumberEditorActionListener(GenomeEditorFragment fragment, float[] values, EditText text, SeekBar seekBar, Runnable onDone) {
        this.fragment = fragment;
        this.values = values;
        this.text = text;
        this.seekBar = seekBar;
        this.onDone = onDone;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves other actions to default handling. The true returned at the end
        // marks the done action as consumed.
        if (!fragment.isDoneEditorAction(actionId, event)) return false;
        values[0] = fragment.parseGangliocyteFloat(text, values[0]);
        seekBar.setProgress(fragment.gangliocyteAmountToProgress(values[0]));
        fragment.setGangliocyteNumberInputText(text, values[0], true);
        fragment.hideKeyboardForView(text);
        text.clearFocus();
        fragment.refreshPreviewAndModeSpinnerColors();
        if (onDone != null) {
            onDone.run();
        }
        return true;
    }
}
