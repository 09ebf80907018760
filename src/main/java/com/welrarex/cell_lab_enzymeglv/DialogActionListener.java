/*
 * Handles a click in one of several dialogs, choosing the action from mode and casting owner and
 * payload to the types that action needs. Mode 0 saves the editor's genome under the typed name.
 * Mode 1 and the default store a browser view mode for the genome or plate freezer and refilter
 * its list. Mode 2 starts an update download, mode 3 deletes the current interface theme profile,
 * mode 4 switches the lab tool, and mode 5 applies environment defaults. The casts depend on mode,
 * so owner and payload must match the mode given, or onClick throws ClassCastException.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.massivemistakes.hydralab.dev.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multi-purpose ClickListener for various AlertDialogs. The {@code mode} selects the action; {@code owner} and {@code payload}
 * hold the objects that action works on.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    /**
     * A GenomeEditorFragment, GenomeFreezerFragment, UpdateCheckTask, LabActivity or
     * PlateFreezerFragment, depending on mode.
     */
    public final Object owner;
    /**
     * An EditText in mode 0, an int[] of view modes in mode 1 and the default, an UpdateInfo in
     * mode 2, a profile name in mode 3, an Integer[] of tools in mode 4, and an AlertDialog[] in
     * mode 5.
     */
    public final Object payload;

    /* Selects which dialog action this listener performs. */
    public final int mode;

    public DialogActionListener(Object owner, Object payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0: {
            final GenomeEditorFragment editor = (GenomeEditorFragment) owner;
            final String oldGenomeName = editor.currentGenomeFileName;
            String newGenomeName = ((EditText) payload).getText().toString();
            // newSpecies is true when the editor had no file name yet or the name changed, and
            // false when re-saving under the same name.
            boolean newSpecies = (oldGenomeName == null) || (!newGenomeName.equals(oldGenomeName));
            // The field holds the new name before saveGenomeToFile runs.
            editor.currentGenomeFileName = newGenomeName;
            editor.saveGenomeToFile(GenomeFreezerFragment.genomeFilenameForName(newGenomeName), newSpecies);
            break;
        }
        case 1: {
            // The array maps the picked row to a view-mode value. For example, which 1 with
            // payload {0, 2} gives view mode 2.
            int viewMode = ((int[]) payload)[which];
            ((GenomeFreezerFragment) owner).saveViewMode = viewMode;
            // The plate freezer branch writes the same key, so both browsers share one stored view
            // mode.
            PreferenceManager.getDefaultSharedPreferences(((GenomeFreezerFragment) owner).getActivity()).edit().putInt("hydra_save_browser_view_mode", ((GenomeFreezerFragment) owner).saveViewMode).apply();
            ((GenomeFreezerFragment) owner).updateBrowserButtons();
            ((GenomeFreezerFragment) owner).applyGenomeFilter();
            dialog.dismiss();
            break;
        }
        case 2: {
            // The download runs with the update check task's activity and takes the offered
            // UpdateInfo as its input.
            new UpdateDownloadTask(((UpdateCheckTask) owner).activity).execute((UpdateInfo) payload);
            break;
        }
        case 3: {
            // Without an open theme editor session, this mode does nothing.
            if (((LabActivity) owner).uiThemeEditorSession != null) {
                String name = (String) payload;
                // Switches the session to the chosen profile unless it is already open. The
                // deletion below works on session.currentName.
                if (!name.equals(((LabActivity) owner).uiThemeEditorSession.currentName)) {
                    ((LabActivity) owner).uiThemeEditorSession.loadSettings(name);
                }
                UiThemeEditorSession session = ((LabActivity) owner).uiThemeEditorSession;
                // The default theme is never deleted. This check and the one after normalizing
                // both skip it.
                if (!"Default Theme".equals(session.currentName)) {
                    Context context = session.appContext;
                    String currentName = session.currentName;
                    // The profile list is read, changed and written while holding the ProfileStore
                    // class lock, so code holding the same lock cannot interleave.
                    synchronized (ProfileStore.class) {
                        // Checked again in case normalizing turns the name into the default name.
                        String profileName = ProfileStore.normalizeProfileName(currentName);
                        if (!"Default Theme".equals(profileName)) {
                            // Drop the profile from the stored list and remove its settings.
                            ArrayList profileNames = ProfileStore.getProfileNames(context);
                            // remove(Object) drops only the first matching name. The list is then
                            // written back as a JSON array string.
                            profileNames.remove(profileName);
                            // The profile's settings live under a key built from the base64 of its
                            // name, and that key is removed in the same edit.
                            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context)
                                    .edit().putString("macro_ui_v2_profile_names", ProfileStore.toJsonArray(profileNames).toString())
                                    .remove("macro_ui_v2_profile_" + ProfileStore.encodeBase64(profileName));
                            if (profileName.equals(ProfileStore.getActiveProfileName(context))) {
                                // The active profile was removed, so fall back to the default theme.
                                SharedPreferences.Editor activeEditor = prefsEditor.putString("macro_ui_v2_active_name",
                                        "Default Theme");
                                // The fallback theme is an empty object with schema set to 1, so
                                // it becomes {"schema":1}. The preset string gives the same text
                                // if a JSONException occurs.
                                JSONObject defaults = new JSONObject();
                                String themeJson = "{\"schema\":1}";
                                try {
                                    JSONObject theme = new JSONObject(defaults.toString());
                                    theme.put("schema", 1);
                                    themeJson = theme.toString();
                                } catch (JSONException e) {}
                                activeEditor.putString("macro_ui_v2_active_theme", themeJson);
                            }
                            // A single apply() stores the list, the removed settings and any
                            // fallback active theme together, while the lock is still held.
                            prefsEditor.apply();
                        }
                    }
                    // The runtime copy follows the stored active theme, so a deleted active look goes
                    // at once.
                    SaveBundles.setDefaultSettings(ProfileStore.getActiveTheme(context));
                    ((LabActivity) owner).refreshUiProfile();
                    // The session then opens the default theme because the deleted profile is
                    // gone.
                    session.loadSettings("Default Theme");
                }
                ((LabActivity) owner).populateUiThemeEditor();
            }
            break;
        }
        case 4: {
            // Maps the picked row to a tool mode.
            Integer[] tools = (Integer[]) payload;
            int pickedTool = tools[which];
            int iconResource = ((LabActivity) owner).getToolIconResource(pickedTool);
            ((LabActivity) owner).toolButton.setImageResource(iconResource);
            // The old mode is read before it is overwritten. It is kept in
            // colorInjectorPreviousToolMode and used for the tool-4 check below.
            int previousToolMode = ((LabActivity) owner).selectedToolMode;
            ((LabActivity) owner).colorInjectorPreviousToolMode = previousToolMode;
            ((LabActivity) owner).selectedToolMode = tools[which];
            int toolModeSwitch = ((LabActivity) owner).selectedToolMode;
            // Fragment index 1 is taken as the microscope. When it is null, only the sound and the
            // pickers below run.
            final MicroscopeFragment mtab = (MicroscopeFragment) ((LabActivity) owner).findLabFragmentByIndex(1);
            if (mtab != null) {
                mtab.microscopeGlView.queueEvent(new ToolSwitchTask(mtab, toolModeSwitch, 1));
                // Diagnostics are reset only when switching to tool 4 from another tool. Picking
                // tool 4 again keeps them.
                if (((LabActivity) owner).selectedToolMode == 4 && previousToolMode != 4){
                    mtab.resetDiagnosticsForFreshSelection();
                }
                mtab.setDiagnosticsVisibilityForTool(((LabActivity) owner).selectedToolMode);
                mtab.updateColorInjectorSwatch(((LabActivity) owner).colorInjectorColor, ((LabActivity) owner).colorInjectorTextureStyle, ((LabActivity) owner).selectedToolMode == 7);
                // The signal selector is enabled only for tool 6 with injector type 3.
                mtab.updateSignalInjectorSelector(((LabActivity) owner).selectedToolMode == 6 && ((LabActivity) owner).selectedSubstanceInjectorType == 3, ((LabActivity) owner).selectedSignalInjectorChannel, ((LabActivity) owner).selectedSignalInjectorPositive);
            }
            ((LabActivity) owner).playSoundEffect((short) 11);
            // Tools 6 and 7 open a follow-up picker straight away.
            if (((LabActivity) owner).selectedToolMode == 6) {
                ((LabActivity) owner).showSubstanceInjectorPicker();
            } else if (((LabActivity) owner).selectedToolMode == 7) {
                ((LabActivity) owner).showEnvironmentColorPickerDialog(((LabActivity) owner).getString(R.string.color_injector_title), "hydra_color_injector", null);
            }
            break;
        }
        case 5: {
            final AlertDialog[] dialogRef = (AlertDialog[]) payload;
            ((LabActivity) owner).applyEnvironmentDefaults(dialogRef);
            break;
        }
        // Any other mode treats owner as a PlateFreezerFragment and mirrors mode 1.
        default: {
            int viewMode = ((int[]) payload)[which];
            ((PlateFreezerFragment) owner).saveViewMode = viewMode;
            PreferenceManager.getDefaultSharedPreferences(((PlateFreezerFragment) owner).getActivity()).edit().putInt("hydra_save_browser_view_mode", ((PlateFreezerFragment) owner).saveViewMode).apply();
            ((PlateFreezerFragment) owner).updateBrowserButtons();
            ((PlateFreezerFragment) owner).applyPlateFilter();
            dialog.dismiss();
        }
        }
    }
}
