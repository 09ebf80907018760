package com.welrarex.cell_lab_enzymeglv;

/** Host that can switch music and sound effects on or off. */
public interface SoundSettingsTarget {
    /**
     * Called by SettingsPreferenceListener with the preference's new Boolean value.
     */
    void setMusicEnabled(boolean enabled);
    void setSoundEffectsEnabled(boolean enabled);
}
