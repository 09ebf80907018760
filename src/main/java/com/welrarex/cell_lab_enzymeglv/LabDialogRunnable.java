/*
 * Runs one of two deferred UI tasks picked by kind, with the generic fields cast per case. Kind 0
 * shows the donation appeal dialog on a LabActivity. If the donation_appeal preferences record
 * that the user opted out, it instead invokes the follow-up LabDialogClickListener held in
 * dialogListener at once. Every other kind treats view as a shape Spinner and enables either
 * primaryValue or the other two EditTexts by its selection, using dialogListener as a boundary
 * Spinner.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

public final class LabDialogRunnable implements Runnable {
  public final int kind;
  public final KeyEvent.Callback view;
  public final Object primaryValue;
  public final Object secondaryValue;
  public final Object extraValue;
  public final DialogInterface.OnClickListener dialogListener;

  public LabDialogRunnable(KeyEvent.Callback view, Object primaryValue, Object secondaryValue, Object extraValue,
      DialogInterface.OnClickListener dialogListener, int kind) {
    this.kind = kind;
    this.view = view;
    this.primaryValue = primaryValue;
    this.secondaryValue = secondaryValue;
    this.extraValue = extraValue;
    this.dialogListener = dialogListener;
  }

  @Override
  public void run() {
    switch(kind) {
      default:
        // Position 0 enables primaryValue at full opacity and dims the other two fields to 0.45;
        // any other position does the reverse.
        boolean notCircle = ((Spinner) view).getSelectedItemPosition() != 0;
        EditText sizeField = (EditText) primaryValue;
        sizeField.setEnabled(!notCircle);
        sizeField.setAlpha(notCircle
            ? 0.45f
            : 1.0f);
        sizeField = (EditText) secondaryValue;
        sizeField.setEnabled(notCircle);
        sizeField.setAlpha(notCircle
            ? 1.0f
            : 0.45f);
        sizeField = (EditText) extraValue;
        sizeField.setEnabled(notCircle);
        sizeField.setAlpha(notCircle
            ? 1.0f
            : 0.45f);
        // The boundary spinner is always disabled and reset to position 0, whatever was
        // selected.
        Spinner boundarySpinner = (Spinner) dialogListener;
        boundarySpinner.setEnabled(false);
        boundarySpinner.setAlpha(0.45f);
        boundarySpinner.setSelection(0);
        break;
      case 0:
        LabActivity thisScope = (LabActivity) view;
        // No dialog is shown on an activity that is finishing; the runnable then does nothing.
        if (thisScope.isFinishing()) {
          break;
        }
        SharedPreferences prefs = thisScope.getSharedPreferences("donation_appeal", 0);
        // Defaults to false, so the appeal shows until the flag is stored as true.
        boolean hasCheckBox = prefs.getBoolean("dont_show_donation_appeal", false);
        if (!hasCheckBox) {
          AlertDialog.Builder buildDialog = new AlertDialog.Builder(thisScope);
          buildDialog.setTitle((String) primaryValue);
          LayoutInflater inflater = thisScope.getLayoutInflater();
          View viewInflater = inflater.inflate(R.layout.dialog_announce, null);
          CheckBox viewCheckBox = (CheckBox) viewInflater.findViewById(R.id.dont_show_again);
          TextView announceText = (TextView) viewInflater.findViewById(R.id.announce_text);
          if(announceText != null) {
            // The text is parsed as HTML and given LinkMovementMethod so its links respond to
            // taps.
            announceText.setText(Html.fromHtml((String) secondaryValue));
            announceText.setMovementMethod(LinkMovementMethod.getInstance());
          }
          buildDialog.setView(viewInflater);
          // MultiDialogClickListener receives this runnable, the checkbox and the same prefs.
          buildDialog.setPositiveButton(thisScope.getString(R.string.dialog_button_ok), new MultiDialogClickListener(this, viewCheckBox, prefs, 0));
          AlertDialog displayDialog = buildDialog.show();
          // Looks up the platform title divider by name at runtime. Where no such view is found,
          // the color step is skipped.
          int dividerId = displayDialog.getContext().getResources()
              .getIdentifier("android:id/titleDivider", null, null);
          View divider = displayDialog.findViewById(dividerId);
          if (divider != null) {
            divider.setBackgroundColor(thisScope.getResources().getColor(R.color.border));
          }
        } else {
          // Appeal suppressed: invoke the follow-up listener directly.
          ((LabDialogClickListener)dialogListener).onClick(null, 0);
        }
        break;
    }
  }
}
