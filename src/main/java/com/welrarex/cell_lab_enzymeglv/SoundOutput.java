package com.welrarex.cell_lab_enzymeglv;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for sound output: the app ships no sound files, so nothing is heard. It honours the
 * music and sound-effect preferences and records, in {@link #played}, each effect that would have
 * played and, in {@link #musicPlaying}, whether music would be playing.
 */
public final class SoundOutput {
    public static final List<Short> played = new ArrayList<Short>();
    public static boolean musicPlaying;

    public static boolean isMusicEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsFragment.KEY_MUSIC, true);
    }

    public static boolean areSoundEffectsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsFragment.KEY_SOUND_EFFECTS, true);
    }

    /** Plays effect id unless sound effects are switched off. */
    public static void playEffect(Context context, short id) {
        if (areSoundEffectsEnabled(context)) {
            play(id);
        }
    }

    /** Plays effect id. */
    public static void play(short id) {
        Log.d("SoundOutput", "effect " + id);
        synchronized (played) {
            played.add(id);
        }
    }

    /** Starts or stops the background music. */
    public static void setMusic(boolean on) {
        Log.d("SoundOutput", "music " + on);
        musicPlaying = on;
    }
}
