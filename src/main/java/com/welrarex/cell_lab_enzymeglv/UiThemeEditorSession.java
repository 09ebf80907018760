package com.welrarex.cell_lab_enzymeglv;

import android.content.Context;

/**
 * The state of one open interface-settings editor: the profile name being edited and its draft
 * theme. The draft is a fresh copy, so edits reach the stored profiles only when saved or
 * committed.
 */
public final class UiThemeEditorSession {
    public final Context appContext;
    public String currentName;
    public ThemeProfile theme;
    public boolean committed;

    /**
     * Starts from the active profile's name and theme.
     */
    public UiThemeEditorSession(Context context) {
        appContext = context.getApplicationContext();
        currentName = ProfileStore.getActiveProfileName(appContext);
        theme = ProfileStore.getActiveTheme(appContext);
    }

    /**
     * Replaces the draft with the stored profile of that name. "Default Theme" loads empty.
     */
    public void loadSettings(String name) {
        currentName = ProfileStore.normalizeProfileName(name);
        theme = ProfileStore.loadProfile(appContext, currentName);
    }
}
