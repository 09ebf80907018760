package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.massivemistakes.hydralab.dev.R;

import java.util.Locale;

/**
 * The settings page over R.xml.preferences. Language, music and sound-effect changes go through
 * SettingsPreferenceListener; the host activity must be a SoundSettingsTarget.
 */
public final class SettingsFragment extends PreferenceFragment {
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_MUSIC = "music";
    public static final String KEY_SOUND_EFFECTS = "sound_effects";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference(KEY_LANGUAGE).setOnPreferenceChangeListener(new SettingsPreferenceListener(this, SettingsPreferenceListener.LANGUAGE));
        findPreference(KEY_MUSIC).setOnPreferenceChangeListener(new SettingsPreferenceListener(this, SettingsPreferenceListener.MUSIC));
        findPreference(KEY_SOUND_EFFECTS).setOnPreferenceChangeListener(new SettingsPreferenceListener(this, 2));
    }

    /**
     * Applies the stored language to the activity's resources and as the default locale. An empty
     * value stands for the device's language.
     */
    public static void applyStoredLocale(Activity activity) {
        String language = PreferenceManager.getDefaultSharedPreferences(activity).getString(KEY_LANGUAGE, "");
        Locale locale = language == null || language.length() == 0
                ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : Locale.forLanguageTag(language);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
