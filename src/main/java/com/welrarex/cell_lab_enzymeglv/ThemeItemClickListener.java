/*
 * On click, removes the named key from the theme profile and repopulates the theme editor so it
 * shows the removal. Both modes take the same steps.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

public final class ThemeItemClickListener implements View.OnClickListener {
    public final int mode;
    public final LabActivity activity;
    public final ThemeProfile profile;
    public final String name;

    public ThemeItemClickListener(LabActivity activity, ThemeProfile profile, String name, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.profile = profile;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        if (mode == 0) {
            profile.removeKey(name);
            activity.populateUiThemeEditor();
            return;
        }
        profile.removeKey(name);
        activity.populateUiThemeEditor();
    }
}
