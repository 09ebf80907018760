package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;

import com.massivemistakes.hydralab.dev.R;

/** Plain message dialogs. */
public final class DialogHelper {
    /** Shows a dialog with a title, the message text and an OK button that closes it. */
    public static AlertDialog showMessageDialog(Activity activity, String title, String message) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(activity.getString(R.string.dialog_button_ok), null)
                .show();
    }
}
