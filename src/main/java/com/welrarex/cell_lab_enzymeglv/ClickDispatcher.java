/*
 * Turns button clicks into calls on LabActivity, one action per kind; any kind above 7 opens the
 * theme importer.
 */
package com.welrarex.cell_lab_enzymeglv;

/**
 * Forwards android.view.View.OnClickListener.onClick calls to the activity handler selected by
 * {@code kind}.
 */
public final class ClickDispatcher implements android.view.View.OnClickListener {
	public final int kind;
	public final LabActivity activity;

	public ClickDispatcher(LabActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onClick(android.view.View view) {
		switch (kind) {
		case 0:
			activity.showUiThemeProfilePicker();
			break;
		case 1:
			activity.promptSaveUiTheme();
			break;
		case 2:
			activity.showUiProfileEditor();
			break;
		case 3:
			activity.exitMicroCameraMode(false);
			break;
		case 4:
			activity.centerActiveMicroCamera(false);
			break;
		case 5:
			activity.captureActiveMicroCameraThumbnail();
			break;
		case 6:
			// The zoom fraction is set to 0 before the camera is centred, so centring uses the
			// reset zoom.
			activity.setMicroCameraZoomFraction(0f, true);
			activity.centerActiveMicroCamera(true);
			break;
		case 7:
			CellLabUtils.showTutorialPage(activity);
			break;
		default:
			activity.openUiThemeImporter();
		}
	}
}
