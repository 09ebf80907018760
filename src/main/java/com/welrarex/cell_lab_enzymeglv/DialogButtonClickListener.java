/*
 * Routes a click from one of several row types to the dialog that row opens. The mode decides
 * which row class owner is cast to, so a mode that does not match the owner's runtime class throws
 * ClassCastException. Mode 0 and the default branch build and show a SignalValueDialog themselves.
 * Modes 1 to 3 hand off to editor or fragment methods.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.view.View;

import java.util.Objects;

public final class DialogButtonClickListener implements View.OnClickListener
{
    public final int mode;
    /**
     * Its runtime class must match mode: 0 LaneSliderRow, 1 AdipocyteBlacklistRow, 2
     * ColorSwatchRow, 3 GangliocyteLaneRow, any other StemRandomizePanel.
     */
    public final LaneRow owner;

    public DialogButtonClickListener(LaneRow owner, int mode)
    {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v)
    {
        switch (mode)
        {
            case 0:
            {
                LaneSliderRow row = (LaneSliderRow) this.owner;
                // A value still being typed in the row is applied now, before the dialog reads
                // the lane, and not later when OK disables the field.
                row.valueInput.clearFocus();
                AlertDialog dialog = new SignalValueDialog(row, row).dialog.create();
                dialog.show();

                // Styling is applied only after show(), in both this branch and the default
                // branch.
                WindowStyleHelper.applyThemeToDialog(dialog);

                // Only when the editor's selected gene index is 1 does this click also call
                // runAfterDelay. The arguments 3, 1 and 750 are passed through unchanged.
                if (row.editorFragment.selectedGeneIndex == 1)
                {
                    CellLabUtils.runAfterDelay(row.editorFragment.getActivity(), 3, 1, 750);
                }

                break;
            }
            case 1:
            {
                ((AdipocyteBlacklistRow) this.owner).editor.showAdipocyteDrawBlacklistDialog();
                break;
            }
            case 2:
            {
                ColorSwatchRow row = (ColorSwatchRow) this.owner;
                // The swatch's three channel indices choose which float parameters the color
                // target reads and writes.
                row.fragment.showColorPickerDialog(row.title, row.fragment.selectedFloatParamColorTarget(row.redIndex, row.greenIndex, row.blueIndex));
                break;
            }
            case 3:
            {
                GangliocyteLaneRow row = (GangliocyteLaneRow) this.owner;
                row.fragment.showGangliocyteLaneDialog(row.lane);
                break;
            }
            default:
            {
                StemRandomizePanel stemRandomizePanel = (StemRandomizePanel) this.owner;
                // The trigger panel's view is created on demand, so the dialog is never given a
                // panel whose rowView is still null.
                if (stemRandomizePanel.triggerPanel.rowView == null)
                {
                    stemRandomizePanel.triggerPanel.createView();
                }

                AlertDialog dialog = new SignalValueDialog(Objects.requireNonNull(stemRandomizePanel.triggerPanel), stemRandomizePanel.triggerPanel).dialog.create();
                // The dismiss listener is attached before show() and receives this click listener
                // with code 0.
                dialog.setOnDismissListener(new DialogDismissListener(this, 0));
                dialog.show();

                WindowStyleHelper.applyThemeToDialog(dialog);

                break;
            }
        }
    }
}
