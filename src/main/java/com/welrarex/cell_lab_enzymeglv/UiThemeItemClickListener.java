/*
 * Tapping a row closes the theme dialog and then switches to the profile named at that row's
 * position in the holder's items.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.AdapterView;

public final class UiThemeItemClickListener
    implements AdapterView.OnItemClickListener {
    public final UiThemeDialogShowListener holder;

    public UiThemeItemClickListener(UiThemeDialogShowListener holder) {
        this.holder = holder;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the switch starts.
        holder.dialog.dismiss();
        holder.activity.switchUiThemeProfile((String) holder.items.get(position));
    }
}
