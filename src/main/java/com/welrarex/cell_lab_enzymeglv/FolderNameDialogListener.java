/*
 * Handles the confirm button of a new-folder dialog. It reads and trims the typed name, asks
 * CellLabUtils.addGenomeFolder to create the folder, and acts further only when that returns true.
 * In mode 0 it selects the new folder in the genome editor, shows it on the folder button and
 * reruns the load browser. Otherwise it assigns the given genome to the folder and runs an
 * optional callback.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

/**
 * The constructor fixes the mode. It is 1 for the Activity/String form, where target holds a
 * String, and 0 for the MultiDialogClickListener/Button form.
 */
public final class FolderNameDialogListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final EditText nameInput;

    public final Object owner;

    public final Object target;

    /**
     * Holds the GenomeLoadBrowser in mode 0 and the optional callback in mode 1; mode 0 casts it
     * back to GenomeLoadBrowser before running it.
     */
    public final Runnable onDone;

    public FolderNameDialogListener(EditText nameInput, Activity activity, String genomeName, Runnable onDone) {
        this.mode = 1;
        this.nameInput = nameInput;
        this.owner = activity;
        this.target = genomeName;
        this.onDone = onDone;
    }

    public FolderNameDialogListener(MultiDialogClickListener folderChoiceListener, EditText nameInput, Button folderButton, GenomeLoadBrowser browser) {
        this.mode = 0;
        this.owner = folderChoiceListener;
        this.nameInput = nameInput;
        this.target = folderButton;
        this.onDone = browser;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                MultiDialogClickListener folderChoiceListener = (MultiDialogClickListener) this.owner;
                // Surrounding spaces are dropped, so " Algae " is added as "Algae".
                final String newFolder = this.nameInput.getText().toString().trim();
                // The editor is two hops away: the chooser's first field is the
                // MultiActionClickListener, and that listener's owner is the GenomeEditorFragment.
                GenomeEditorFragment genomeEditor = (GenomeEditorFragment) ((MultiActionClickListener) folderChoiceListener.first).owner;
                // When addGenomeFolder returns false nothing else happens, so the editor's folder,
                // the button text and the browser all stay as they were.
                if (CellLabUtils.addGenomeFolder(genomeEditor.getActivity(), newFolder)) {
                    genomeEditor.loadSelectedFolder = newFolder;
                    ((Button) this.target).setText(newFolder);
                    ((GenomeLoadBrowser) this.onDone).run();
                }
                break;
            }
            default: {
                String folderName = this.nameInput.getText().toString().trim();
                Activity activity = (Activity) this.owner;
                if (CellLabUtils.addGenomeFolder(activity, folderName)) {
                    // target here is the String given to the first constructor.
                    CellLabUtils.setGenomeFolderPath(activity, (String) this.target, folderName);
                    Runnable onFolderAdded = this.onDone;
                    // The callback may be null in this form, in which case it is skipped.
                    if (onFolderAdded != null)
                        onFolderAdded.run();
                }
                break;
            }
        }
    }
}
