/*
 * Long-pressing a row opens the actions for that profile, except for the entry named "Default
 * Theme", which gets no actions.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.AdapterView;

public final class UiThemeItemLongClickListener
    implements AdapterView.OnItemLongClickListener {
    public final UiThemeDialogShowListener holder;

    public UiThemeItemLongClickListener(UiThemeDialogShowListener holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        String item = (String) holder.items.get(position);
        // Matches the exact string only; any other name, including a differently cased one, gets
        // the actions menu.
        if (!"Default Theme".equals(item)) {
            holder.activity.showUiThemeProfileActions(item, holder.dialog);
        }
        // Returns true even for the default entry, so every long press is consumed and no tap
        // follows it.
        return true;
    }
}
