package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

/**
 * The interface-settings editor's buttons: kind 0 commits the draft as the active theme, kind 1
 * drops it and puts the committed look back. Both close the editor, and the whole activity when it
 * was opened for the settings alone.
 */
public final class UiThemeButtonListener implements View.OnClickListener {
    public final AlertDialogShowListener holder;
    public final int kind;

    public UiThemeButtonListener(AlertDialogShowListener holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        LabActivity activity = holder.activity;
        if (kind == 0) {
            // Task 2 stores the draft, installs it at runtime, restyles and dismisses the editor.
            new DialogTaskRunnable(activity, holder.dialog, holder.dialog, 2).run();
        } else {
            holder.dialog.dismiss();
        }
        activity.uiThemeEditorSession = null;
        activity.uiProfileDialog = null;
        if (kind != 0) {
            activity.refreshUiProfile();
        }
        if (activity.getIntent().getBooleanExtra("macro_ui_settings_only", false)) {
            activity.finish();
        }
    }
}
