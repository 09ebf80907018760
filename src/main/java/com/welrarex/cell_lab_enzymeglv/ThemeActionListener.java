package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.Serializable;

/**
 * Dialog button callbacks:
 * <ul>
 * <li>{@link #CONFIRM}: apply a chosen color to a target
 * (see {@link GenomeEditorFragment#applyColorToTarget});</li>
 * <li>{@link #COLLAPSE}: dismiss a parent chooser and forward the chosen
 * rename, share or delete action for a UI theme to the activity.</li>
 * </ul>
 */
public final class ThemeActionListener implements DialogInterface.OnClickListener {

    static final int CONFIRM = 0;
    static final int COLLAPSE = 1;

    public final int kind;
    public final Object owner;
    public final Object dialog;
    public final Object payload;
    /**
     * data is int[] for CONFIRM and the theme name for COLLAPSE.
     */
    public final Serializable data;

    public ThemeActionListener(Object owner, Object dialog, Object payload, Serializable data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
        this.payload = payload;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            // The boolean[] flag is set before the color is applied. The palette index is read at
            // click time, not construction.
            case CONFIRM:
                ((boolean[]) dialog)[0] = true;
                int paletteIndex = ((int[]) data)[0];
                ((GenomeEditorFragment) owner).applyColorToTarget(
                        (ColorState) payload, paletteIndex);
                break;
            default: { // COLLAPSE
                // A null or already closed parent chooser is skipped.
                AlertDialog nestedDialog = (AlertDialog) dialog;
                if (nestedDialog != null && nestedDialog.isShowing()) nestedDialog.dismiss();
                // which indexes the choice labels. Only the exact strings below trigger an action,
                // and any other label does nothing.
                String action = ((String[]) payload)[which];
                String themeName = (String) data;
                LabActivity activity = (LabActivity) owner;
                if ("Rename".equals(action)) {
                    activity.promptRenameUiTheme(themeName);
                } else if ("Share".equals(action)) {
                    activity.shareUiTheme(themeName);
                } else if ("Delete".equals(action)) {
                    activity.confirmDeleteUiTheme(themeName);
                }
                break;
            }
        }
    }
}
