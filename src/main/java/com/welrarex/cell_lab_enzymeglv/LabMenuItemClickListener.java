/*
 * Handles a tap in the lab menu list. itemActions turns the tapped position into an action code,
 * and the code picks the LabActivity call. Codes 0, 1 and 5 open dialogs, 3 requests a sterilize
 * or challenge reset, 2 reloads the plate (possibly after a confirm dialog), and 4 toggles slider
 * spacing while keeping the menu open. Every tap ends with sound 11.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.massivemistakes.hydralab.dev.R;

public final class LabMenuItemClickListener implements AdapterView.OnItemClickListener {
    public final LabActivity activity;

    /**
     * Indexed by list position: entry i is the action code for row i, so the row order can differ
     * from the code numbers.
     */
    public final Integer[] itemActions;

    public final AlertDialog dialog;

    public final MultiModeArrayAdapter adapter;

    public LabMenuItemClickListener(LabActivity activity, Integer[] itemActions, AlertDialog dialog, MultiModeArrayAdapter adapter) {
        this.activity = activity;
        this.itemActions = itemActions;
        this.dialog = dialog;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        int action = this.itemActions[position];
        // Action 4 keeps the dialog open so that notifyDataSetChanged below can refresh the list
        // that is still on screen.
        if (action != 4) {
            this.dialog.dismiss();
        }
        LabActivity labActivity = LabMenuItemClickListener.this.activity;
        if (action == 0) {
            LabActivity.showSavePlateDialog(labActivity);
        }
        if (action == 1) {
            labActivity.showEnvironmentControlsDialog();
        }
        if (action == 5) {
            labActivity.showMicroCameraDialog();
        }
        // A reload happens only when a plate name is set. Without one, action 2 just dismisses the
        // menu and plays the sound.
        if (action == 2 && labActivity.plateDisplayName != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(labActivity);
            // Confirmation is on when the preference is absent. The discard button hands off to
            // DialogChoiceListener mode 6. Sound 11 also plays here, so it sounds twice on this
            // path.
            if (preferences.getBoolean("ask_sterilize_sample", true)) {
                labActivity.playSoundEffect((short) 11);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(labActivity);
                alertBuilder.setTitle(R.string.dialog_reload_title);
                alertBuilder.setMessage(labActivity.getString(R.string.dialog_sterilize_text));
                alertBuilder.setPositiveButton(labActivity.getString(R.string.dialog_button_discard), new DialogChoiceListener(LabMenuItemClickListener.this, 6));
                alertBuilder.setNegativeButton(labActivity.getString(R.string.dialog_button_cancel), new DialogCloseClickListener(15));
                AlertDialog sterilizeDialog = alertBuilder.create();
                sterilizeDialog.show();
                WindowStyleHelper.applyThemeToDialog(sterilizeDialog);
            } else {
                LabActivity.reloadCurrentPlate(labActivity);
            }
        }
        if (action == 3) {
            labActivity.requestSterilizeOrChallengeReset();
        }
        if (action == 4) {
            labActivity.toggleComfortSliderSpacing();
            LabMenuItemClickListener.this.adapter.notifyDataSetChanged();
        }

        // Runs for every tap, including codes that match no branch above.
        labActivity.playSoundEffect((short) 11);
    }
}
