/*
 * Routes a button tap to one of several actions chosen by the kind constant. The four Object
 * fields are cast differently in each branch, so each creator must pass the types its kind
 * expects: a String[] and an int[] for the sort dialog, or an EditText, a ColorPickerLayout and a
 * one-element AlertDialog[] for the copy actions. The copy branches write the clip label and the
 * two preference keys that ClipboardPasteListener later checks and reads to restore texture and
 * distribution.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.massivemistakes.hydralab.dev.R;

/**
 * Handles several button-tap callbacks.
 * <ul>
 * <li>{@link #SAVE_SORT_BUTTON}: opens the save/sort choice dialog;</li>
 * <li>{@link #MACRO_PALETTE_COPY} and any other kind (from the lab activity):
 * copy text to the clipboard and persist the macro-palette texture and
 * distribution;</li>
 * <li>{@link #ENVIRONMENT_COLOR_CHANGE} / {@link #COLOR_PICKER_LIVE_PREVIEW}:
 * re-open the environment color-picker dialog.</li>
 * </ul>
 */
public final class ButtonClickListener implements View.OnClickListener {

    static final int MACRO_PALETTE_COPY = 0;
    static final int SAVE_SORT_BUTTON = 1;
    static final int ENVIRONMENT_COLOR_CHANGE = 2;
    static final int COLOR_PICKER_LIVE_PREVIEW = 3;

    /**
     * Selects the branch in onClick; any value other than 0 to 3 falls through to the lab-activity
     * copy branch.
     */
    public final int kind;
    public final Object owner;
    public final Object input;
    public final Object data;
    public final Object extra;

    public ButtonClickListener(Object owner, Object input, Object data, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.input = input;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case SAVE_SORT_BUTTON:
                GenomeEditorFragment fragment = (GenomeEditorFragment) owner;
                // The single-choice list preselects the index held in data[0];
                // DialogChoiceListener receives this listener, so it can reach the same input and
                // data.
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(R.string.hydra_save_sort_button)
                        .setSingleChoiceItems((String[]) input, ((int[]) data)[0],
                                new DialogChoiceListener(this, 1))
                        .show();
                break;
            case MACRO_PALETTE_COPY:
                fragment = (GenomeEditorFragment) owner;
                ClipboardManager clipboardManager =
                        (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The label set here is what ClipboardPasteListener compares against to decide
                // whether to restore the saved texture and distribution.
                clipboardManager.setPrimaryClip(ClipData.newPlainText("Cell Lab: Macro palette", ((EditText) input).getText().toString()));
                ColorPickerLayout macroPaletteState = (ColorPickerLayout) data;
                // With no ColorPickerLayout only the text is copied and no preferences are
                // written.
                if (macroPaletteState != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
                    prefs.edit()
                            .putInt("macro_palette_texture", macroPaletteState.getTextureMode())
                            .putInt("macro_palette_distribution", macroPaletteState.getDistributionMode())
                            .apply();
                }
                // The dialog sits in a one-element array so it can be stored after this listener
                // is built; a null entry means there is nothing to dismiss.
                AlertDialog suggestDialog = ((AlertDialog[]) extra)[0];
                if (suggestDialog != null) suggestDialog.dismiss();
                break;
            // Both color-picker kinds open the same activity dialog with the same two strings and
            // differ only in the view passed as extra: a BackgroundPatternView here, a Button for
            // the live preview.
            case ENVIRONMENT_COLOR_CHANGE:
                ((LabActivity) owner).showEnvironmentColorPickerDialog((String) input, (String) data, (BackgroundPatternView) extra);
                break;
            case COLOR_PICKER_LIVE_PREVIEW:
                ((LabActivity) owner).showEnvironmentColorPickerDialog((String) input, (String) data, (Button) extra);
                break;
            default: // macro palette copy from the lab activity
                LabActivity activity = (LabActivity) owner;
                ClipboardManager clipboardManager2 =
                        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Without a clipboard service both the copy and the preference write are skipped,
                // but the dialog below is still dismissed.
                if (clipboardManager2 != null) {
                    clipboardManager2.setPrimaryClip(ClipData.newPlainText("Cell Lab: Macro palette", ((EditText) input).getText().toString()));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    ColorPickerLayout macroState = (ColorPickerLayout) data;
                    prefs.edit()
                            .putInt("macro_palette_texture", macroState.getTextureMode())
                            .putInt("macro_palette_distribution", macroState.getDistributionMode())
                            .apply();
                }
                AlertDialog suggestDialog2 = ((AlertDialog[]) extra)[0];
                if (suggestDialog2 != null) suggestDialog2.dismiss();
                break;
        }
    }
}
