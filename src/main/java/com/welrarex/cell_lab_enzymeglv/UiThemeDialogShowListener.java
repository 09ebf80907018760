/*
 * Once the theme list dialog is shown, attaches tap and long-press handlers to its list and
 * applies window styling. Both handlers get this holder and use it to reach the activity, the
 * dialog and the profile names. Each handler looks up the name by the clicked row position.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class UiThemeDialogShowListener
    implements DialogInterface.OnShowListener {
    public final LabActivity activity;
    public final AlertDialog dialog;
    /**
     * Both handlers cast each entry to String and index it by row position, so its order must
     * match the list rows.
     */
    public final ArrayList items;

    public UiThemeDialogShowListener(LabActivity activity, AlertDialog dialog, ArrayList items) {
        this.activity = activity;
        this.dialog = dialog;
        this.items = items;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        AlertDialog alertDialog = this.dialog;
        AdapterView list = alertDialog.getListView();
        list.setOnItemClickListener( new UiThemeItemClickListener(this));
        list.setOnItemLongClickListener( new UiThemeItemLongClickListener(this));
        WindowStyleHelper.applyThemeToDialog(alertDialog);
    }
}
