/*
 * Routes clicks from several dialogs to one handler, choosing the branch by kind and casting
 * payload to the type that branch expects. A listener built with a payload of the wrong type fails
 * with a ClassCastException when clicked. The single-choice branches store the picked row, save it
 * to the default shared preferences, rerun the load browser and dismiss. The other branches open
 * system settings, save a theme profile, queue GL work, reload the plate or run a plain action.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

// Handles dialog button and single-choice clicks for several dialogs, selected by kind.
public final class DialogChoiceListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object payload;

    public DialogChoiceListener(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }
    @Override public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            // The clicked row is mapped through viewModes, so the saved preference is a mode
            // value, not a row index; currentMode is a one-element array shared with the opening
            // listener, so that listener sees the new mode too.
            case 0 -> { ViewModeClickListener vm = (ViewModeClickListener) payload; vm.currentMode[0] = vm.viewModes[which]; PreferenceManager.getDefaultSharedPreferences(vm.fragment.getActivity()).edit().putInt("hydra_editor_load_browser_view_mode", vm.currentMode[0]).apply(); vm.onChosen.run(); d.dismiss(); }
            // Unlike kind 0, the raw row index is both stored in the shared array and saved as the
            // sort mode.
            case 1 -> { ButtonClickListener bc = (ButtonClickListener) payload; ((int[]) bc.data)[0] = which; PreferenceManager.getDefaultSharedPreferences(((GenomeEditorFragment) bc.owner).getActivity()).edit().putInt("hydra_editor_load_browser_sort_mode", which).apply(); ((GenomeLoadBrowser) bc.extra).run(); d.dismiss(); }
            // cancel() is used rather than dismiss(), so any cancel listener on the dialog also
            // runs.
            case 2 -> { GenomeEditorFragment f = (GenomeEditorFragment) payload; if (f.redHelpTutorialPending) CellLabUtils.runAfterHalfSecond(f.getActivity(), 1, 4); d.cancel(); }
            // The per-app unknown-sources settings screen is tried first; if no activity handles
            // it, the general security settings open instead, and any other failure is reported as
            // an update error.
            case 3 -> { Activity a = (Activity) payload; try { Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES); intent.setData(Uri.parse("package:" + a.getPackageName())); a.startActivity(intent); } catch (ActivityNotFoundException e) { a.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); } catch (Exception e) { CellLabUtils.showUpdateError(a, "Could not open install-permission settings: " + e.getMessage()); } }
            // A profile named Default Theme is never written.
            case 4 -> { UiThemeEditorSession s = ((ThemeDialogClickListener) payload).session; if (!"Default Theme".equals(s.currentName)) ProfileStore.saveNamedProfile(s.appContext, s.currentName, s.theme); }
            case 5 -> { MicroscopeFragment mf = (MicroscopeFragment) payload; mf.microscopeGlView.queueEvent(new DeferredCall(this, 12)); }
            case 6 -> LabActivity.reloadCurrentPlate(((LabMenuItemClickListener) payload).activity);
            // A null payload turns this into a plain click with no action.
            default -> { Runnable dismissAction = (Runnable) payload; if (dismissAction != null) dismissAction.run(); }
        }
    }
}
