/*
 * Stores completion per challenge id as a boolean in the default shared preferences: markCompleted
 * sets it true, and isCompleted reads it, giving false for ids never marked.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.Context;
import android.preference.PreferenceManager;

/** Which challenges were completed, kept in the default preferences as challenge_completed_&lt;id&gt;. */
public final class ChallengeProgress {
    public static void markCompleted(Context context, int challengeId) {
        // apply() saves in the background, but the in-memory value changes at once, so a following
        // isCompleted already sees true.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("challenge_completed_" + challengeId, true).apply();
    }

    public static boolean isCompleted(Context context, int challengeId) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("challenge_completed_" + challengeId, false);
    }
}
