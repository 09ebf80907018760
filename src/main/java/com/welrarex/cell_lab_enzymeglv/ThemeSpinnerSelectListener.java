/*
 * Binds one spinner's option array to one key of a ThemeProfile's JSON for the theme editor, using
 * defaultValue when the key is absent. One instance is needed per spinner and key.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the picked option string to profile[key]; if it differs from what is
 * saved, schedules a refresh of the editor preview.
 */
public final class ThemeSpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    public final LabActivity activity;
    public final String[] options;
    public final ThemeProfile profile;
    public final String key;
    public final String defaultValue;

    public ThemeSpinnerSelectListener(LabActivity activity, String[] options, ThemeProfile profile, String key,
                               String defaultValue) {
        this.activity = activity;
        this.options = options;
        this.profile = profile;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String chosen = options[position];
        // Because the comparison uses optString with defaultValue, picking the default on a
        // profile without the key does nothing. It neither writes the key nor schedules a refresh,
        // and the same goes for picking the value already stored.
        if (chosen.equals(((JSONObject) profile.json).optString(key, defaultValue))) return;
        try {
            ((JSONObject) profile.json).put(key, chosen);
        } catch (JSONException ignored) {
        }
        // The refresh is scheduled even when put fails, because the JSONException is caught and
        // ignored.
        activity.scheduleUiEditorPreviewRefresh();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
