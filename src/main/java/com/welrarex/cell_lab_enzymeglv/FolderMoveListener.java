/*
 * Handles a tap in a folder-choice list for one genome: it clears the genome's folder, opens a
 * dialog asking for a new folder name, or assigns one of the listed folders. The optional callback
 * then runs on the first and third paths.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.massivemistakes.hydralab.dev.R;

import java.util.ArrayList;

/**
 * Item 0 takes the genome out of its folder, the last item asks for a new folder, and the items
 * between put it into folders[which - 1].
 */
public final class FolderMoveListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String genomeName;
    public final ArrayList folders;
    public final Runnable onDone;

    public FolderMoveListener(Activity activity, String genomeName, ArrayList folders, Runnable onDone) {
        this.activity = activity;
        this.genomeName = genomeName;
        this.folders = folders;
        this.onDone = onDone;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            CellLabUtils.removeGenomeFolderPath(activity, genomeName);
        } else if (which == folders.size() + 1) {
            // With three folders, which 4 lands here because it is folders.size() + 1, the item
            // after every folder entry.
            EditText nameInput = new EditText(activity);
            nameInput.setHint(R.string.hydra_genome_folder_name);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.hydra_genome_new_folder)
                    .setView(nameInput)
                    .setPositiveButton(R.string.dialog_button_ok, new FolderNameDialogListener(nameInput, activity, genomeName, onDone))
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show();
            // Returns early so onDone does not run yet; it is handed to FolderNameDialogListener
            // together with the input field.
            return;
        } else {
            // Subtracts one because item 0 is the remove entry, so which 2 reads folders.get(1);
            // the raw list is cast, so it must hold strings.
            CellLabUtils.setGenomeFolderPath(activity, genomeName, (String) folders.get(which - 1));
        }
        // onDone may be null, in which case nothing runs after the remove or assign call.
        if (onDone != null) {
            onDone.run();
        }
    }
}
