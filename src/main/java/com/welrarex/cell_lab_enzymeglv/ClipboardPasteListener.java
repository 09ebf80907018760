/*
 * Pastes clipboard text into a hex color dialog, in one of two modes set by the constructor used:
 * kind 0 for the genome editor fragment and kind 1 for the lab activity's environment color
 * dialog. Both read the first clipboard item as text and update the wheel, the brightness bar and
 * the swatch. When the clip carries the macro-palette label written by ButtonClickListener, the
 * texture and distribution saved in the default shared preferences are restored into the spinners
 * and reported once to the change listener. Kind 1 also persists the color and texture under a
 * preference key. Both finish by dismissing the dialog held in dialogHolder.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

/** Pastes clipboard text into a hex color field and applies it. */
public final class ClipboardPasteListener implements View.OnClickListener {

    public final int kind;
    public final Object owner;
    public final EditText input;
    public final ColorWheelView picker;
    public final BrightnessBarView preview;
    public final BackgroundPatternView swatch;
    /**
     * A ColorState in kind 0, and in kind 1 the String preference key the color is saved under.
     */
    public final Object target;
    /**
     * One-element array shared with the dialog that holds the current ARGB color; kind 1 reads it
     * as the parse base and writes the parsed result back.
     */
    public final int[] colorHolder;
    public final ColorPickerLayout macroControls;
    /**
     * A one-element boolean array set to true after a paste in kind 0, and in kind 1 the swatch
     * View outside the dialog that is restyled with the new color.
     */
    public final Object applied;
    public final AlertDialog[] dialogHolder;

    public ClipboardPasteListener(GenomeEditorFragment fragment, EditText input, ColorWheelView picker,
                           BrightnessBarView preview, BackgroundPatternView swatch, ColorState target,
                           int[] colorHolder, ColorPickerLayout macroControls,
                           boolean[] applied, AlertDialog[] dialogHolder) {
        this.kind = 0;
        this.owner = fragment;
        this.input = input;
        this.picker = picker;
        this.preview = preview;
        this.swatch = swatch;
        this.target = target;
        this.colorHolder = colorHolder;
        this.macroControls = macroControls;
        this.applied = applied;
        this.dialogHolder = dialogHolder;
    }

    public ClipboardPasteListener(LabActivity activity, int[] colorHolder, EditText input,
                           ColorWheelView picker, BrightnessBarView preview, BackgroundPatternView swatch,
                           ColorPickerLayout macroControls, String prefKey, View liveSwatch,
                           AlertDialog[] dialogHolder) {
        this.kind = 1;
        this.owner = activity;
        this.colorHolder = colorHolder;
        this.input = input;
        this.picker = picker;
        this.preview = preview;
        this.swatch = swatch;
        this.macroControls = macroControls;
        this.target = prefKey;
        this.applied = liveSwatch;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                GenomeEditorFragment fragment = (GenomeEditorFragment) owner;
                ClipboardManager clipboardManager =
                        (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // With no usable clip the method returns before touching any view, leaving the
                // dialog open.
                if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) return;
                if (clipboardManager.getPrimaryClip().getItemCount() <= 0) return;
                CharSequence pasted = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(fragment.getActivity());
                // coerceToText can return null, so an empty string is used instead to keep setText
                // non-null.
                String clipboard = pasted == null ? "" : pasted.toString();
                input.setText(clipboard);
                // In kind 0 the fragment parses the pasted text and updates the picker, bar,
                // swatch and target itself.
                fragment.applyHexInputToPicker(input, picker, preview, swatch, (ColorState) target, colorHolder);
                // The restore only runs when spinner controls were supplied and the clip was
                // copied with the macro-palette label.
                if (macroControls != null
                        && clipboardManager.getPrimaryClipDescription().getLabel() != null
                        && "Cell Lab: Macro palette".contentEquals(clipboardManager.getPrimaryClipDescription().getLabel())) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
                    int texture = prefs.getInt("macro_palette_texture", 0);
                    int distribution = prefs.getInt("macro_palette_distribution", 0);
                    // Restore the spinners without triggering their own callbacks.
                    macroControls.suppressCallbacks = true;
                    macroControls.textureSpinner.setSelection(ChallengeManager.texturePosition(texture));
                    macroControls.distributionSpinner.setSelection(ChallengeManager.distributionPosition(distribution));
                    // The flag is cleared before notifying so later user changes on the spinners
                    // fire their callbacks again.
                    macroControls.suppressCallbacks = false;
                    OnPositionChangedListener listener = macroControls.changeListener;
                    if (listener != null) {
                        // One notification with the final texture and distribution pair stands in
                        // for the per-spinner callbacks that were suppressed.
                        listener.onPositionChanged(macroControls.getTextureMode(), macroControls.getDistributionMode());
                    }
                }
                ((boolean[]) applied)[0] = true;
                Dialog dialog = dialogHolder[0];
                if (dialog != null) dialog.dismiss();
                break;
            }
            default: {
                LabActivity activity = (LabActivity) owner;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null || !clipboard.hasPrimaryClip()) return;
                if (clipboard.getPrimaryClip().getItemCount() <= 0) return;
                CharSequence pasted = clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity);
                String clipboardText = pasted == null ? "" : pasted.toString();
                int baseColor = colorHolder[0];
                // The current color is passed along with the pasted text, and the returned color
                // replaces the shared value.
                int parsed = activity.parseHexColorId(clipboardText, baseColor);
                colorHolder[0] = parsed;
                // The field is rewritten with the color formatted by colorToHex rather than the
                // raw clipboard text.
                input.setText(activity.colorToHex(parsed));
                // Channels are scaled to 0..1 for the wheel, e.g. a red byte of 0x80 gives 128 /
                // 255 ≈ 0.502.
                float r = Color.red(parsed) / 255f;
                float g = Color.green(parsed) / 255f;
                float b = Color.blue(parsed) / 255f;
                picker.setRgb(r, g, b);
                // The bar takes hue, saturation and value back from the wheel, so the RGB to HSV
                // conversion happens only in ColorWheelView.
                preview.setHsv(picker.getHue(), picker.getSaturation(), picker.getValue());
                activity.styleEnvironmentSwatch(swatch, parsed);
                if (clipboard.getPrimaryClipDescription() != null
                        && clipboard.getPrimaryClipDescription().getLabel() != null
                        && "Cell Lab: Macro palette".contentEquals(clipboard.getPrimaryClipDescription().getLabel())) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    int texture = prefs.getInt("macro_palette_texture", 0);
                    int distribution = prefs.getInt("macro_palette_distribution", 0);
                    // Restore the spinners without triggering their own callbacks.
                    macroControls.suppressCallbacks = true;
                    macroControls.textureSpinner.setSelection(ChallengeManager.texturePosition(texture));
                    macroControls.distributionSpinner.setSelection(ChallengeManager.distributionPosition(distribution));
                    macroControls.suppressCallbacks = false;
                    OnPositionChangedListener listener = macroControls.changeListener;
                    if (listener != null) {
                        listener.onPositionChanged(macroControls.getTextureMode(), macroControls.getDistributionMode());
                    }
                }
                // Reads the texture mode after any restore above, so a pasted macro palette brings
                // its texture along with its color.
                swatch.setColorAndPattern(parsed, macroControls.getTextureMode());
                // The color and the texture and distribution are stored under the same key, then
                // the swatch outside the dialog is restyled to match.
                activity.setEnvironmentColorPreference((String) target, colorHolder[0]);
                activity.setEnvironmentTexture((String) target, macroControls.getTextureMode(), macroControls.getDistributionMode());
                activity.styleEnvironmentSwatch((View) applied, colorHolder[0]);
                // Only the color-injector key needs the extra selection step.
                if ("hydra_color_injector".equals(target)) {
                    activity.applyColorInjectorSelection();
                }
                Dialog dialog = dialogHolder[0];
                if (dialog != null) dialog.dismiss();
                break;
            }
        }
    }
}
