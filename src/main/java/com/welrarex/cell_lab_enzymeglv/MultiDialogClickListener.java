/*
 * One dialog click listener serves four dialogs, chosen by mode. The meaning of its three untyped
 * slots depends on the mode, and each slot is cast where it is used. Mode 0 handles a donation
 * appeal: it can store a do-not-show flag, then forwards the click to two further listeners. Mode
 * 1 applies a chosen blacklist draw type to a gene. Mode 2 handles a folder pick in the genome
 * load browser, including a trailing new-folder entry. Any other mode renames the theme being
 * edited and stores the rename in default shared preferences while holding ProfileStore's lock.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.massivemistakes.hydralab.dev.R;

import java.util.ArrayList;

import org.json.JSONArray;

public final class MultiDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public MultiDialogClickListener(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            CheckBox checkMute = (CheckBox) second;
            LabDialogRunnable dr = (LabDialogRunnable) first;
            // The flag is written with commit, which is synchronous, so it is stored before the
            // click is forwarded to the two listeners.
            if (checkMute.isChecked()) {
                SharedPreferences.Editor e = ((SharedPreferences) third).edit();
                e.putBoolean("dont_show_donation_appeal", true);
                e.commit();
            }
            ((LabDialogClickListener) dr.extraValue).onClick(dialog, which);
            ((LabDialogClickListener) dr.dialogListener).onClick(dialog, which);
        } else if (mode == 1) {
            // The chosen menu index arrives through a one-element int array in third, not through
            // which.
            int menuIndex = ((int[])third)[0];
            ((Gene) second).drawBlacklistType = menuIndex;
            GenomeEditorFragment frag = (GenomeEditorFragment) first;
            if (frag.adipocyteBlacklistButtonRow != null) {
                frag.adipocyteBlacklistButtonRow.refreshView();
            }
            frag.refreshPreviewAndModeSpinnerColors();
            // The menu is cancelled only after the gene, button row and preview have been updated.
            dialog.cancel();
        } else if (mode == 2) {
            // The folder list ends with the new-folder entry, so the last index selects it. For
            // example, with items [all, A, B, new], loadNewIdx is 3.
            ArrayList loadFolders = (ArrayList) second;
            int loadNewIdx = loadFolders.size() - 1;
            MultiActionClickListener la = (MultiActionClickListener) first;
            GenomeLoadBrowser lsort = (GenomeLoadBrowser) la.extra;
            Button lbtn = (Button) la.view;
            GenomeEditorFragment frag = (GenomeEditorFragment) la.owner;
            // Picking the last entry opens a name prompt instead of loading. The prompt's OK
            // listener is given the input, the folder button and the browser.
            if (which == loadNewIdx) {
                EditText newFolderInput = new EditText(frag.getActivity());
                newFolderInput.setHint(R.string.hydra_genome_folder_name);
                new AlertDialog.Builder(frag.getActivity())
                        .setTitle(R.string.hydra_genome_new_folder)
                        .setView(newFolderInput)
                        .setPositiveButton(R.string.dialog_button_ok, new FolderNameDialogListener(this, newFolderInput, lbtn, lsort))
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .show();
            } else {
                // Index 0 selects the "__all__" marker. Any other index reads third at which - 1,
                // because third holds no all entry; for example, which 2 gives third.get(1).
                frag.loadSelectedFolder = (which == 0) ? "__all__" : (String) ((ArrayList) third).get(which - 1);
                lbtn.setText(which == 0 ? frag.getString(R.string.hydra_genome_folders) : frag.loadSelectedFolder);
                // The browser is rerun with the new folder selection in place.
                lsort.run();
            }
        } else {
            // The name is trimmed, so a whitespace-only name counts as empty. An empty name, the
            // literal Default Theme, or a missing session skips both the rename and the editor
            // refresh.
            String newName = ((EditText) second).getText().toString().trim();
            if (newName.length() != 0
                    && !"Default Theme".equals(newName)
                    && ((LabActivity)first).uiThemeEditorSession != null) {
                // If the session holds a profile other than the one named in third, that profile
                // is loaded first so the rename applies to it.
                if (!((String)third).equals(((LabActivity)first).uiThemeEditorSession.currentName)) {
                    ((LabActivity)first).uiThemeEditorSession.loadSettings((String)third);
                }
                UiThemeEditorSession session = ((LabActivity)first).uiThemeEditorSession;
                // This is checked again on the session, because the profile now loaded may itself
                // be Default Theme, which is never renamed.
                if (!"Default Theme".equals(session.currentName)) {
                    String normalized = ProfileStore.normalizeProfileName(newName);
                    Context appContext = session.appContext;
                    String oldName = session.currentName;
                    ThemeProfile copy = session.theme;
                    // Locking on ProfileStore.class keeps two renames from interleaving their
                    // read, edit and write of the name list.
                    synchronized (ProfileStore.class) {
                        // Both keys are normalized again, and Default Theme is checked after
                        // normalization in case a raw name normalizes to it.
                        String oldKey = ProfileStore.normalizeProfileName(oldName);
                        String newKey = ProfileStore.normalizeProfileName(normalized);
                        if (!"Default Theme".equals(oldKey) && !"Default Theme".equals(newKey)) {
                            ArrayList<String> names = ProfileStore.getProfileNames(appContext);
                            // The old key is removed and the new one added only if absent, so each
                            // name appears once. Renaming to the same key leaves the list
                            // unchanged.
                            names.remove(oldKey);
                            if (!names.contains(newKey)) {
                                names.add(newKey);
                            }

                            JSONArray array = ProfileStore.toJsonArray(names);
                            // One editor rewrites the name list, stores a copy of the profile JSON
                            // under the Base64-encoded new key, and removes the old key if the name changed
                            // (a remove on the same key would undo the put).
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("macro_ui_v2_profile_names", array.toString()).putString("macro_ui_v2_profile_" + ProfileStore.encodeBase64(newKey), copy.copy().toJsonString());
                            if (!newKey.equals(oldKey)) editor.remove("macro_ui_v2_profile_" + ProfileStore.encodeBase64(oldKey));
                            String activeName = ProfileStore.getActiveProfileName(appContext);
                            // If the renamed profile was the active one, the stored active name
                            // and active theme are pointed at the new key so the active choice
                            // survives the rename.
                            if (oldKey.equals(activeName)) {
                                editor.putString("macro_ui_v2_active_name", newKey).putString("macro_ui_v2_active_theme", copy.copy().toJsonString());
                            }

                            // apply writes to disk asynchronously, but the in-memory preferences
                            // show the change right away.
                            editor.apply();
                        }
                    }
                    // The session takes the normalized name, the same form used for the stored
                    // key.
                    session.currentName = normalized;
                }

               ((LabActivity)first).populateUiThemeEditor();
            }
        }
    }
}
