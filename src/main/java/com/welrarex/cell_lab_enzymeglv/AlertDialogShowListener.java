/*
 * Wires the shown dialog's positive and negative buttons to UiThemeButtonListener kinds 0 and 1,
 * then asks the activity to refresh its UI editor preview at once.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class AlertDialogShowListener implements DialogInterface.OnShowListener {
	public final LabActivity activity;
	public final AlertDialog dialog;

	public AlertDialogShowListener(LabActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onShow(DialogInterface dialogInterface) {
		// getButton returns null until the dialog is shown, which is why this wiring happens in
		// onShow.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new UiThemeButtonListener(this, 0));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new UiThemeButtonListener(this, 1));
		activity.refreshUiEditorPreviewNow();
	}
}
