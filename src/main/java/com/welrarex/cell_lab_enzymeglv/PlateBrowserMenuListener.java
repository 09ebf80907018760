/*
 * Handles choices from two plate freezer dialogs. Mode 0 is the plate action menu: item 0 deletes
 * the selected plate's file and its save files, item 1 opens a rename dialog, and item 2 shares
 * the plate file through a chooser intent. Each of these reads fragment.selectedPlateIndex and
 * does nothing when it is -1. Any other mode is the sort menu: it stores the chosen index as the
 * sort mode, both in memory and in default shared preferences, then refreshes the buttons and the
 * filtered list.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.io.File;

public final class PlateBrowserMenuListener implements DialogInterface.OnClickListener {
    public final PlateFreezerFragment mFragmentRef;
    public final int mMode;

    public PlateBrowserMenuListener(PlateFreezerFragment fragment, int mode) {
        mMode = mode;
        mFragmentRef = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mMode) {
            case 0: {
            PlateFreezerFragment fragment = mFragmentRef;
            switch(which) {
                case 0:
                    // -1 means no plate is selected, and the delete is skipped.
                    if(fragment.selectedPlateIndex != -1) {
                        // The filename comes from the display name through plateFilenameForName,
                        // the same mapping the rename and share items use.
                        final String filename = PlateFreezerFragment.plateFilenameForName(fragment.plateNames.get(fragment.selectedPlateIndex));
                        new File(fragment.getActivity().getFilesDir(), filename).delete();
                        // The plate file and the save files stored under the same filename are
                        // both removed. Then the list is reloaded and the adapter told to redraw.
                        SaveEntry.deleteSaveFiles(fragment.getActivity(), filename);
                        fragment.refreshPlateList();
                        fragment.plateListAdapter.notifyDataSetChanged();
                    }
                    break;

                case 1:
                    if(fragment.selectedPlateIndex != -1) {
                        final File plateDirectory = fragment.getActivity().getFilesDir();
                        final File plateFile = new File(plateDirectory, PlateFreezerFragment.plateFilenameForName(fragment.plateNames.get(fragment.selectedPlateIndex)));
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
                        dialogBuilder.setTitle(fragment.getString(R.string.freezer_relabel));
                        final EditText textInput = new EditText(fragment.getActivity());
                        textInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        textInput.setText(fragment.plateNames.get(fragment.selectedPlateIndex));
                        dialogBuilder.setView(textInput);
                        final Activity activity = fragment.getActivity();
                        // The rename itself is left to RenameFileClickListener when OK is pressed,
                        // with the old file, directory and text field captured here.
                        dialogBuilder.setPositiveButton(fragment.getString(R.string.dialog_button_ok), new RenameFileClickListener(this, fragment, textInput, activity, plateFile, plateDirectory, 1));
                        dialogBuilder.setNegativeButton(fragment.getString(R.string.dialog_button_cancel), new DialogCloseClickListener(18));
                        // show() returns without waiting for the user, so the list refresh below
                        // runs while the dialog is still open, before any new name is applied.
                        dialogBuilder.show();
                        fragment.refreshPlateList();
                        fragment.plateListAdapter.notifyDataSetChanged();
                    }
                    break;

                case 2:
                    if(fragment.selectedPlateIndex != -1) {
                        // The analytics event is logged before the intent is built, so it is
                        // recorded even when no client can take the share.
                        AppLog.Analytics.logEvent("share_plate", AppLog.Analytics.eventParams(fragment.getActivity()), fragment.getActivity());
                        final String filename = PlateFreezerFragment.plateFilenameForName(fragment.plateNames.get(fragment.selectedPlateIndex));
                        // The plate file is shared under a custom MIME type. The subject and a
                        // body made of localized strings with the app name appended come from
                        // resources.
                        final Intent emailIntent = SaveBundles.createShareIntent(fragment.getActivity(),
                            filename, "application/x-cell-lab-macro-substrate",
                            fragment.getString(R.string.email_substrate_title),
                            fragment.getString(R.string.email_substrate_body) + fragment.getResources().getString(R.string.app_name) + " " + fragment.getString(R.string.email_download_game_AT_url) + " " + fragment.getResources().getString(R.string.play_store));

                        // If no activity can handle the chooser, the exception is caught and a
                        // short toast reports that no email client was found.
                        try {
                            fragment.startActivity(Intent.createChooser(emailIntent, fragment.getString(R.string.email_intent_title)));
                        }
                        catch(ActivityNotFoundException error) {
                            final Toast toast = Toast.makeText(fragment.getActivity(), fragment.getString(R.string.toast_no_email_clients), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    break;
            }
		    break;
            }
            default: {
                PlateFreezerFragment fragment = mFragmentRef;
                // which is the chosen item's position in the sort list and is stored as-is; for
                // example the third item gives 2.
                fragment.saveSortMode = which;
                PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
                        .putInt("hydra_plate_browser_sort_mode", which).apply();
                fragment.updateBrowserButtons();
                fragment.applyPlateFilter();
                // Only this branch dismisses the dialog explicitly; the plate action branch leaves
                // that to the dialog.
                dialog.dismiss();
                break;
            }
        }
    }

}
