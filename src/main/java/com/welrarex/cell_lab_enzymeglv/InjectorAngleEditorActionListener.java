/*
 * Applies a typed injector angle when the Done action or an Enter key event arrives. It parses the
 * text with 0.0f as the fallback, moves the seek bar to match, rewrites the field in canonical
 * format and queues a preview at that angle.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class InjectorAngleEditorActionListener implements TextView.OnEditorActionListener {
    public final MicroscopeFragment fragment;
    public final EditText textField;
    /**
     * Slot 0 is raised around setProgress. SeekBarChangeHandler in mode 1 checks this same flag to
     * ignore progress changes made from code.
     */
    public final boolean[] updatingFlag;
    public final TickedSeekBar seekBar;

    public InjectorAngleEditorActionListener(MicroscopeFragment fragment, EditText textField, boolean[] updatingFlag, TickedSeekBar seekBar) {
        this.fragment = fragment;
        this.textField = textField;
        this.updatingFlag = updatingFlag;
        this.seekBar = seekBar;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // event is null for plain IME actions, so it is checked before reading the key code.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            String content = textField.getText().toString();
            float angle = fragment.parseInjectorAngle(content, 0.0f);
            updatingFlag[0] = true;
            // Maps degrees to tenths of a degree offset by 180. For example, -45 gives (180 - 45)
            // * 10 = 1350, and 0 gives 1800.
            seekBar.setProgress(Math.round((180.0f + angle) * 10.0f));
            updatingFlag[0] = false;
            textField.setText(MicroscopeFragment.formatInjectorAngle(angle));
            fragment.queueGenomeInjectorPreviewAngle(angle);
        }
        // Returns false even when the angle was applied, so the event is not marked as consumed.
        return false;
    }
}
