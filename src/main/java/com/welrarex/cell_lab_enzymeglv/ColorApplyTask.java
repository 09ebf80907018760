/*
 * Reads the color wheel's hue, saturation and value, converts them to an ARGB color, and pushes
 * that color into a shared one-element holder, a hex text field, a patterned preview and a target.
 * The int mode set by each constructor decides what the loosely typed Object and Serializable
 * fields hold. run() casts them back, so each constructor must pair with its own branch. Mode 0
 * hands the color to a genome editor fragment's color state. Mode 1 stores it as a lab environment
 * preference under a String key and restyles an extra swatch view.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import java.io.Serializable;

public final class ColorApplyTask implements Runnable {
    public final ColorWheelView mWheelView;
    /**
     * One-element array shared with the caller; the picked color written at index 0 stays visible
     * outside the task after run() returns.
     */
    public final int[] mColorHolder;
    public final BackgroundPatternView mPreviewView;
    public final ColorPickerLayout mModePicker;
    public final Serializable mSettingHexOrKey;
    public final EditText mHexInput;
    /**
     * A GenomeEditorFragment in mode 0 and a LabActivity in mode 1; a mismatch fails with
     * ClassCastException in run().
     */
    public final Object mEditorOrLabRef;
    public final Object mColorStateOrSwatch;
    /**
     * 0 for the editor constructor, 1 for the lab constructor; run() sends any non-zero value to
     * the lab branch.
     */
    public final int mMode;

    /**
     * Mode 0 layout: mSettingHexOrKey is a boolean[] flag and mColorStateOrSwatch a
     * ColorState.
     */
    public ColorApplyTask(GenomeEditorFragment editor, ColorWheelView wheel, int[] colorHolder, BackgroundPatternView swatch, ColorPickerLayout macroControls, boolean[] settingHex, EditText hexInput, ColorState colorState) {
        mMode = 0;
        mEditorOrLabRef = editor;
        mWheelView = wheel;
        mColorHolder = colorHolder;
        mPreviewView = swatch;
        mModePicker = macroControls;
        mSettingHexOrKey = settingHex;
        mHexInput = hexInput;
        mColorStateOrSwatch = colorState;
    }

    /**
     * Mode 1 layout: mSettingHexOrKey is the preference key String and mColorStateOrSwatch a
     * View.
     */
    public ColorApplyTask(LabActivity lab, ColorWheelView wheel, int[] colorHolder, EditText hexInput, BackgroundPatternView preview, ColorPickerLayout macroControls, String preferenceKey, View swatch) {
        mMode = 1;
        mEditorOrLabRef = lab;
        mWheelView = wheel;
        mColorHolder = colorHolder;
        mHexInput = hexInput;
        mPreviewView = preview;
        mModePicker = macroControls;
        mSettingHexOrKey = preferenceKey;
        mColorStateOrSwatch = swatch;
    }

    @Override
    public final void run() {
        switch (mMode) {
            case 0: {
                // HSVToColor yields an opaque color; for example hue 0, saturation 1 and value 1
                // give pure red.
                int pickedColor = Color.HSVToColor(new float[]{mWheelView.getHue(), mWheelView.getSaturation(), mWheelView.getValue()});
                mColorHolder[0] = pickedColor;
                // Channels are scaled from 0..255 to 0..1 floats for styleColorSwatch; for example
                // 255 becomes 1.0 and 128 becomes about 0.502.
                float red = Color.red(pickedColor) / 255.0f;
                float green = Color.green(pickedColor) / 255.0f;
                float blue = Color.blue(pickedColor) / 255.0f;
                GenomeEditorFragment fragment = (GenomeEditorFragment) mEditorOrLabRef;
                fragment.styleColorSwatch(mPreviewView, red, green, blue);
                // This branch accepts a null picker and falls back to texture mode 0, while the
                // lab branch calls the picker without a null check.
                mPreviewView.setColorAndPattern(pickedColor, mModePicker == null ? 0 : mModePicker.getTextureMode());
                boolean[] settingHex = (boolean[]) mSettingHexOrKey;
                // The shared flag is true only for the duration of setText, so any listener that
                // the text change triggers synchronously sees it set. It is cleared again before
                // the color is applied to the target.
                settingHex[0] = true;
                mHexInput.setText(fragment.colorToHex(pickedColor));
                settingHex[0] = false;
                ColorState colorState = (ColorState) mColorStateOrSwatch;
                // The target state receives the color last, after the preview and the hex text
                // already show it.
                fragment.applyColorToTarget(colorState, pickedColor);
                break;
            }
            default: {
                int pickedColor = Color.HSVToColor(new float[]{mWheelView.getHue(), mWheelView.getSaturation(), mWheelView.getValue()});
                mColorHolder[0] = pickedColor;
                LabActivity lab = (LabActivity) mEditorOrLabRef;
                // Unlike mode 0, this branch raises no flag around setText.
                mHexInput.setText(lab.colorToHex(pickedColor));
                lab.styleEnvironmentSwatch(mPreviewView, pickedColor);
                mPreviewView.setColorAndPattern(pickedColor, mModePicker.getTextureMode());

                String colorKey = (String) mSettingHexOrKey;
                // The color is stored under colorKey before the texture, and both the preview and
                // the swatch are restyled.
                lab.setEnvironmentColorPreference(colorKey, pickedColor);
                // The texture and distribution modes are stored under the same key as the color,
                // read from the same picker that textured the preview.
                lab.setEnvironmentTexture(colorKey, mModePicker.getTextureMode(), mModePicker.getDistributionMode());
                View swatch = (View) mColorStateOrSwatch;
                lab.styleEnvironmentSwatch(swatch, pickedColor);
                break;
            }
        }
    }

}
