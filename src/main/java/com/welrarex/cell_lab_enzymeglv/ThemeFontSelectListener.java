/*
 * Stores the font family picked in a spinner into the theme profile's JSON under
 * macro_ui_font_family and schedules a preview refresh. Picking the value already stored, or sans
 * when the key is absent, returns early. Because of this, the selection callback Android sends
 * when the spinner is first laid out causes no refresh.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThemeFontSelectListener implements AdapterView.OnItemSelectedListener {
    public final LabActivity activity;
    public final String[] options;
    public final ThemeProfile profile;

    public ThemeFontSelectListener(LabActivity activity, String[] options, ThemeProfile profile) {
        this.activity = activity;
        this.options = options;
        this.profile = profile;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String chosen = options[pos];
        if (chosen.equals(((JSONObject) profile.json).optString("macro_ui_font_family", "sans"))) return;
        try {
            ((JSONObject) profile.json).put("macro_ui_font_family", chosen);
        } catch (JSONException ignored) {
        }
        // This runs even when put fails, because the JSONException is caught and ignored.
        activity.scheduleUiEditorPreviewRefresh();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
