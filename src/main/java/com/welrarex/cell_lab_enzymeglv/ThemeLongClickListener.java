package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

/**
 * Long-click listener that shows the actions for a UI theme profile, except for the default theme.
 */
public final class ThemeLongClickListener implements android.view.View.OnLongClickListener {
	public final LabActivity activity;
	public final UiThemeEditorSession session;

	public ThemeLongClickListener(LabActivity activity, UiThemeEditorSession session) {
		this.activity = activity;
		this.session = session;
	}

	@Override
	public final boolean onLongClick(View view) {
		String profileName = session.currentName;
		// Only a profile named exactly "Default Theme" gets no actions menu.
		if (!"Default Theme".equals(profileName)) {
			activity.showUiThemeProfileActions(profileName, null);
		}
		// The long click is consumed even for the default theme.
		return true;
	}
}
