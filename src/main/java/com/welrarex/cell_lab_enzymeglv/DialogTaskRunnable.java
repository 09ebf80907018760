/*
 * Carries one deferred UI task, chosen by taskId, in three untyped slots: target, arg1 and arg2.
 * What each slot holds depends on the task. Task 0 fills the microscope's cell text views. Task 1
 * reopens the color picker. Task 2 commits the theme editor session and closes two dialogs. Task 3
 * loads settings into that session. Task 4 gives the renderer an output stream. Any other id,
 * including the 5 set by the three-argument constructor, shows a help dialog. Every branch casts
 * its slots, so the slot types must match taskId.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import java.io.FileOutputStream;

public final class DialogTaskRunnable implements Runnable {
    public final int taskId;
    public final Object arg1;
    public final Object arg2;
    public final Object target;

    public DialogTaskRunnable(Object target, Object arg1, Object arg2, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * Builds a help-dialog task. Note the slot order: the activity goes in arg1, the title in arg2
     * and the message in target.
     */
    public DialogTaskRunnable(Activity activity, CharSequence title, CharSequence message) {
        taskId = 5;
        arg1 = activity;
        arg2 = title;
        this.target = message;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                MicroscopeFragment fragment = (MicroscopeFragment)this.target;
                // The finally block clears diagnosticsUiUpdatePending and refreshes the overlay
                // even if setting text throws. The break still leaves the switch after the finally
                // block has run.
                try {
                    // arg1's newlines become <br> because HTML rendering collapses plain line
                    // breaks. arg2 below is passed as HTML without that conversion.
                    fragment.cellInfoTextView.setText(Html.fromHtml(((String)this.arg1).replace("\n", "<br>")));
                    if (fragment.cellDetailsTextView != null) {
                        fragment.cellDetailsTextView.setText(Html.fromHtml((String)this.arg2));
                        fragment.cellDetailsTextView.requestLayout();
                    }
                    fragment.cellInfoTextView.requestLayout();
                    break;
                }
                finally {
                    fragment.diagnosticsUiUpdatePending = false;
                    fragment.updateDiagnosticsOverlayVisibility();
                }
            }
            case 1: {
                GenomeEditorFragment fragment = (GenomeEditorFragment)this.target;
                // The flag is reset before the picker is shown again.
                fragment.reopeningColorPickerForConfiguration = false;
                fragment.showColorPickerDialog((String)this.arg1, (ColorState)this.arg2);
                return;
            }
            case 2: {
                if (((LabActivity)this.target).uiThemeEditorSession != null) {
                    UiThemeEditorSession session = ((LabActivity)this.target).uiThemeEditorSession;
                    Context context = session.appContext;
                    String name = session.currentName;
                    ThemeProfile theme = session.theme;
                    // Persist the edited theme as the active UI profile
                    synchronized (ProfileStore.class) {
                        // The profile name is stored in normalized form. The theme is stored as
                        // JSON text that includes the schema key. apply() writes in the
                        // background.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString("macro_ui_v2_active_name", ProfileStore.normalizeProfileName(name))
                                .putString("macro_ui_v2_active_theme", theme.copy().toJsonString()).apply();
                    }
                    SaveBundles.setDefaultSettings(session.theme);
                    // committed is set only when a session existed. The activity's
                    // uiThemeEditorCommitted flag below is set and the profile refreshed in every
                    // case.
                    session.committed = true;
                }
                ((LabActivity)this.target).uiThemeEditorCommitted = true;
                ((LabActivity)this.target).refreshUiProfile();
                // Each dialog is dismissed only if it is still showing, so an already closed
                // dialog is skipped.
                if (((AlertDialog)this.arg1).isShowing()) {
                    ((AlertDialog)this.arg1).dismiss();
                }
                if (((AlertDialog)this.arg2).isShowing()) {
                    ((AlertDialog)this.arg2).dismiss();
                }
                return;
            }
            case 3: {
                LabActivity activity = (LabActivity)this.target;
                // Without a session, loading and repopulating are skipped, but the arg2 dialog is
                // still closed.
                if (activity.uiThemeEditorSession != null) {
                    activity.uiThemeEditorSession.loadSettings((String)this.arg1);
                    activity.populateUiThemeEditor();
                }
                if (((AlertDialog)this.arg2).isShowing()) {
                    ((AlertDialog)this.arg2).dismiss();
                }
                return;
            }
            case 4: {
                MicroscopeRenderer renderer = ((MicroscopeFragment)this.target).microscopeGlView.renderer;
                renderer.world.environment.apply(((LabActivity)this.arg1).activeEnvironment);
                // outputClosed is reset before the new stream is assigned.
                renderer.outputClosed = false;
                renderer.outputStream = (FileOutputStream)this.arg2;
                return;
            }
            default: {
                Activity activity = (Activity)this.arg1;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View view = activity.getLayoutInflater().inflate(R.layout.help_dialog, null);
                ((TextView)view.findViewById(R.id.text_title)).setText((CharSequence)this.arg2);
                ((TextView)view.findViewById(R.id.text_help)).setText((CharSequence)this.target);
                builder.setView(view);
                // The single neutral OK button gets a DialogCloseClickListener built with code 19.
                builder.setNeutralButton(activity.getString(R.string.dialog_button_ok), new DialogCloseClickListener(19));
                builder.show();
            }
        }
    }
}
