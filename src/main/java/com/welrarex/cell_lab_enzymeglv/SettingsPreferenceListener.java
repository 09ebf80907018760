package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;

/**
 * Handles settings-screen preference changes.
 * <ul>
 * <li>{@link #LANGUAGE}: re-applies the stored locale, clears the cached
 * data and restarts the activity;</li>
 * <li>{@link #MUSIC}: toggles background music on the activity;</li>
 * <li>any other kind: toggles sound effects.</li>
 * </ul>
 */
public final class SettingsPreferenceListener implements Preference.OnPreferenceChangeListener {

    /**
     * Kind codes passed to the constructor. Any value other than these two is handled as the
     * sound-effects switch.
     */
    static final int LANGUAGE = 0;
    static final int MUSIC = 1;

    public final int kind;
    public final SettingsFragment fragment;

    public SettingsPreferenceListener(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case LANGUAGE:
                Fragment fragment = this.fragment;
                // The locale is applied before the restart intent is built and the activity
                // finished.
                SettingsFragment.applyStoredLocale(fragment.getActivity());
                // The intent targets the activity's own class, so the same screen is relaunched.
                Intent intent = new Intent(fragment.getActivity(), fragment.getActivity().getClass());
                // Cleared before the restart so the relaunched activity does not see the value
                // cached before the change.
                ChallengeManager.cache = null;
                fragment.getActivity().finish();
                fragment.startActivity(intent);
                // Returning true lets the preference store newValue.
                return true;
            // The host activity must implement SoundSettingsTarget, and newValue must be a
            // Boolean, or the casts throw.
            case MUSIC:
                ((SoundSettingsTarget) this.fragment.getActivity()).setMusicEnabled((Boolean) newValue);
                return true;
            default: // sound effects
                ((SoundSettingsTarget) this.fragment.getActivity()).setSoundEffectsEnabled((Boolean) newValue);
                return true;
        }
    }
}
