package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import java.io.Serializable;

/**
 * Applies the wheel's current color. Mode 0 (first constructor) updates a genome editor color, and
 * mode 1 (second constructor) updates a lab environment color. The shared Object/Serializable
 * fields hold different types per mode and are cast in run().
 */
public final class ColorApplyTask implements Runnable {
    public final ColorWheelView mWheelView;
    public final int[] mColorHolder;
    public final BackgroundPatternView mPreviewView;
    public final ColorPickerLayout mModePicker;
    public final Serializable mColorTypeArrayOrKey;
    public final EditText mHexInput;
    public final Object mEditorOrLabRef;
    public final Object mColorStateOrRootView;
    public final int mMode;

    /**
     * Mode 0 layout: mColorTypeArrayOrKey is a boolean[] flag and mColorStateOrRootView a
     * ColorState.
     */
    public ColorApplyTask(GenomeEditorFragment editor, ColorWheelView preview, int[] buttonParams, BackgroundPatternView spinner, ColorPickerLayout params, boolean[] isDoublePress, EditText input, ColorState colorState) {
        mMode = 0;
        mEditorOrLabRef = editor;
        mWheelView = preview;
        mColorHolder = buttonParams;
        mPreviewView = spinner;
        mModePicker = params;
        mColorTypeArrayOrKey = isDoublePress;
        mHexInput = input;
        mColorStateOrRootView = colorState;
    }

    /**
     * Mode 1 layout: mColorTypeArrayOrKey is the preference key String and mColorStateOrRootView a
     * View.
     */
    public ColorApplyTask(LabActivity lab, ColorWheelView preview, int[] pickerView, EditText wheel, BackgroundPatternView hexInput, ColorPickerLayout swatch, String modePicker, View typeWrapper) {
        mMode = 1;
        mEditorOrLabRef = lab;
        mWheelView = preview;
        mColorHolder = pickerView;
        mHexInput = wheel;
        mPreviewView = hexInput;
        mModePicker = swatch;
        mColorTypeArrayOrKey = modePicker;
        mColorStateOrRootView = typeWrapper;
    }

    @Override
    public final void run() {
        switch (mMode) {
            case 0: {
                int pickedColor = Color.HSVToColor(new float[]{mWheelView.getHue(), mWheelView.getSaturation(), mWheelView.getValue()});
                // The picked ARGB color is also written to mColorHolder[0], so the caller keeps
                // the last applied color.
                mColorHolder[0] = pickedColor;
                // Channels are scaled to 0..1. For example, red 255 gives 1.0 and 128 gives about
                // 0.502.
                float red = Color.red((int)pickedColor) / 255.0f;
                float green = Color.green((int)pickedColor) / 255.0f;
                float blue = Color.blue((int)pickedColor) / 255.0f;
                GenomeEditorFragment fragment = (GenomeEditorFragment) mEditorOrLabRef;
                fragment.styleColorSwatch(mPreviewView, red, green, blue);
                // A null mode picker falls back to texture mode 0. Mode 1 has no such fallback and
                // needs a picker.
                mPreviewView.setColorAndPattern(pickedColor, mModePicker == null ? 0 : mModePicker.getTextureMode());
                boolean[] isLongPress = (boolean[]) mColorTypeArrayOrKey;
                // The flag is true only while the hex field is being set from the wheel, so code
                // reading it can tell this update from typed input.
                isLongPress[0] = true;
                mHexInput.setText(fragment.colorToHex(pickedColor));
                isLongPress[0] = false;
                ColorState colorState = (ColorState) mColorStateOrRootView;
                fragment.applyColorToTarget(colorState, pickedColor);
                break;
            }
            default: {
                int pickedColor = Color.HSVToColor(new float[]{mWheelView.getHue(), mWheelView.getSaturation(), mWheelView.getValue()});
                mColorHolder[0] = pickedColor;
                LabActivity lab = (LabActivity) mEditorOrLabRef;
                mHexInput.setText(lab.colorToHex(pickedColor));
                lab.styleEnvironmentSwatch(mPreviewView, pickedColor);
                mPreviewView.setColorAndPattern(pickedColor, mModePicker.getTextureMode());

                String colorKey = (String) mColorTypeArrayOrKey;
                // The color is stored under colorKey before the texture, and both the preview and
                // the root view are restyled.
                lab.setEnvironmentColorPreference(colorKey, pickedColor);
                lab.setEnvironmentTexture(colorKey, mModePicker.getTextureMode(), mModePicker.getDistributionMode());
                View rootView = (View) mColorStateOrRootView;
                lab.styleEnvironmentSwatch(rootView, pickedColor);
                break;
            }
        }
    }

}
