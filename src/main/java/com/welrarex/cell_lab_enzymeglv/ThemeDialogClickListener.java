package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.view.View;

/**
 * Click listener for a UI theme profile: kind 0 asks before overwriting the profile, any other kind
 * reloads the profile's data and refreshes the theme editor.
 */
public final class ThemeDialogClickListener implements View.OnClickListener {
	public final int kind;
	public final LabActivity activity;
	public final UiThemeEditorSession session;

	public ThemeDialogClickListener(LabActivity activity, UiThemeEditorSession session, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.session = session;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
		case 0:
			// The profile is overwritten only if OK is pressed; Cancel just closes the dialog.
			new AlertDialog.Builder(activity)
					.setMessage("Overwrite \"" + session.currentName + "\"?")
					.setPositiveButton(android.R.string.ok, new DialogChoiceListener(this, 4))
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			break;
		default:
			// Replaces whatever session.theme held with the stored profile before the editor is
			// repopulated.
			session.theme = ProfileStore.loadProfile(session.appContext, session.currentName);
			activity.populateUiThemeEditor();
		}
	}
}
