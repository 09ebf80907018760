/*
 * Applies a hex color typed into a text field once the user confirms it. The parsed color is
 * stored in colorHolder[0], a one-element array whose value anyone else holding the array also
 * sees, then spread to the field text, color wheel, brightness bar, pattern view, the environment
 * preferences saved under previewKey, and the preview swatch.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class HexColorEditListener implements TextView.OnEditorActionListener
{
    public final LabActivity activity;
    public final EditText hexInput;
    public final int[] colorHolder;
    public final ColorWheelView colorWheel;
    public final BrightnessBarView brightnessBar;
    public final BackgroundPatternView patternView;
    public final ColorPickerLayout controlsLayout;
    public final String previewKey;
    public final View previewSwatch;

    public HexColorEditListener( LabActivity activity, EditText hexInput, int[] colorHolder, ColorWheelView colorWheel, BrightnessBarView brightnessBar, BackgroundPatternView patternView, ColorPickerLayout controlsLayout, String previewKey, View previewSwatch )
    {
        this.activity = activity;
        this.hexInput = hexInput;
        this.colorHolder = colorHolder;
        this.colorWheel = colorWheel;
        this.brightnessBar = brightnessBar;
        this.patternView = patternView;
        this.controlsLayout = controlsLayout;
        this.previewKey = previewKey;
        this.previewSwatch = previewSwatch;
    }

    @Override
    public boolean onEditorAction( TextView view, int actionId, KeyEvent keyEvent )
    {
        // Handles the IME Done action, or otherwise only a non-null Enter key-up event; anything
        // else, such as the Enter key-down, returns false unhandled.
        if ( actionId != EditorInfo.IME_ACTION_DONE && ( keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER || keyEvent.getAction() != KeyEvent.ACTION_UP ) )
            return false;

        // The current color goes in with the typed text, and the result replaces it.
        colorHolder[0] = activity.parseHexColorId ( hexInput.getText().toString(), colorHolder[0] );
        // Rewriting the field from the stored color shows the form colorToHex produces rather than
        // what was typed.
        hexInput.setText ( activity.colorToHex ( colorHolder[0] ) );
        // Channels 0..255 are scaled to 0..1, e.g. 0xFF8000 gives 1.0, about 0.502 and 0.0.
        colorWheel.setRgb ( Color.red ( colorHolder[0] ) / 255.0f, Color.green ( colorHolder[0] ) / 255.0f, Color.blue ( colorHolder[0] ) / 255.0f );
        // Hue, saturation and value are read back from the wheel, so the wheel must be updated
        // first.
        brightnessBar.setHsv ( colorWheel.getHue(), colorWheel.getSaturation(), colorWheel.getValue() );
        activity.styleEnvironmentSwatch ( patternView, colorHolder[0] );
        patternView.setColorAndPattern ( colorHolder[0], controlsLayout.getTextureMode() );
        activity.setEnvironmentColorPreference ( previewKey, colorHolder[0] );
        activity.setEnvironmentTexture ( previewKey, controlsLayout.getTextureMode(), controlsLayout.getDistributionMode() );
        activity.styleEnvironmentSwatch ( previewSwatch, colorHolder[0] );
        return true;
    }
}
