/*
 * Enables one of two input layouts in a SignalValueDialog, chosen by the mode fixed at
 * construction. Modes 0 and 2 enable only the first detail seek bar and turn off both spinners and
 * the other three bars. Mode 1 and every other value do the reverse, except that the fourth bar
 * also depends on the radio and the spinner. Each branch sets every enabled flag first and calls
 * dialog.updateEnabledState last.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

public final class ConfigModeClickListener implements View.OnClickListener
{
    /**
     * Picks the switch branch. Only 0 and 2 give the single-bar layout, so an unexpected value
     * falls into the spinner layout rather than failing.
     */
    public final int mode;
    public final SignalValueDialog dialog;

    public ConfigModeClickListener(SignalValueDialog dialog, int mode)
    {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v)
    {
        switch (mode)
        {
            // Case 0 and case 2 run identical statements.
            case 0:
            {
                dialog.sliderRow.firstDetailSeekBar.setEnabled(true);
                dialog.subSpinner.setEnabled(false);
                dialog.eqSpinner.setEnabled(false);
                dialog.sliderRow.secondDetailSeekBar.setEnabled(false);
                dialog.sliderRow.thirdDetailSeekBar.setEnabled(false);
                dialog.sliderRow.fourthDetailSeekBar.setEnabled(false);
                // Runs after all six setEnabled calls, so it always sees this branch's final
                // flags.
                dialog.updateEnabledState();
                break;
            }
            // Case 1 and the default branch run identical statements.
            case 1:
            {
                dialog.subSpinner.setEnabled(true);
                dialog.eqSpinner.setEnabled(true);
                dialog.sliderRow.firstDetailSeekBar.setEnabled(false);
                dialog.sliderRow.secondDetailSeekBar.setEnabled(true);
                dialog.sliderRow.thirdDetailSeekBar.setEnabled(true);
                dialog.sliderRow.fourthDetailSeekBar.setEnabled(true);
                // The eq position is read once, at click time. Changing the spinner afterwards
                // does not touch the fourth bar through this method.
                int modeIndex = dialog.eqSpinner.getSelectedItemPosition();
                // Overrides the enable above: fourthDetailSeekBar stays on only when the variable radio is
                // checked and the eq position is 1 or 2.
                dialog.sliderRow.fourthDetailSeekBar.setEnabled(dialog.variableRadio.isChecked() && (modeIndex == 1 || modeIndex == 2));
                dialog.updateEnabledState();
                break;
            }
            case 2:
            {
                dialog.sliderRow.firstDetailSeekBar.setEnabled(true);
                dialog.subSpinner.setEnabled(false);
                dialog.eqSpinner.setEnabled(false);
                dialog.sliderRow.secondDetailSeekBar.setEnabled(false);
                dialog.sliderRow.thirdDetailSeekBar.setEnabled(false);
                dialog.sliderRow.fourthDetailSeekBar.setEnabled(false);
                dialog.updateEnabledState();
                break;
            }
            default:
            {
                dialog.subSpinner.setEnabled(true);
                dialog.eqSpinner.setEnabled(true);
                dialog.sliderRow.firstDetailSeekBar.setEnabled(false);
                dialog.sliderRow.secondDetailSeekBar.setEnabled(true);
                dialog.sliderRow.thirdDetailSeekBar.setEnabled(true);
                dialog.sliderRow.fourthDetailSeekBar.setEnabled(true);
                int modeIndex = dialog.eqSpinner.getSelectedItemPosition();
                // Same rule as mode 1: fourthDetailSeekBar is on only for the variable radio with eq
                // position 1 or 2.
                dialog.sliderRow.fourthDetailSeekBar.setEnabled(dialog.variableRadio.isChecked() && (modeIndex == 1 || modeIndex == 2));
                // As in the other branches, this comes after the fourth bar's final state has been
                // set.
                dialog.updateEnabledState();

                break;
            }
        }
    }
}
