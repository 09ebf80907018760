/*
 * Handles the confirm button of a naming dialog in one of two modes, chosen by which constructor
 * made the listener. Mode 0 saves the current plate: it refuses a name whose file already exists
 * unless that name is the loaded plate. It then opens the file and queues a DialogTaskRunnable of
 * kind 4 on the microscope view to write it. It also updates the activity's plate names and title,
 * and when the name changed it posts a DeferredCall of kind 9 after 180 ms. The other mode trims
 * the name, skips empty or reserved names, and saves the UI theme profile under the normalised
 * name.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class NameDialogClickListener implements DialogInterface.OnClickListener
{
    // 0: save the current plate under the entered name, otherwise save the UI theme under it
    public final int mode;
    public final EditText nameField;
    public final LabActivity activity;

    /**
     * The order of the arguments picks the mode: text field then activity gives mode 0, activity
     * then text field gives mode 1.
     */
    public NameDialogClickListener(EditText nameField, LabActivity activity)
    {
        mode = 0;
        this.nameField = nameField;
        this.activity = activity;
    }

    public NameDialogClickListener(LabActivity activity, EditText nameField)
    {
        mode = 1;
        this.activity = activity;
        this.nameField = nameField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        switch (mode) {
            case 0: {
                Editable sampleName = nameField.getText();
                String sampleNameString = sampleName.toString();
                LabActivity act = activity;
                String currentLoadedName = act.currentPlateName;
                // This is computed before currentPlateName is overwritten below, so it compares
                // against the previous name; it is true when no plate was loaded.
                boolean isRename =
                        currentLoadedName == null || !sampleNameString.equals(currentLoadedName);
                String filename = PlateFreezerFragment.plateFilenameForName(sampleNameString);
                // Refuse to overwrite another plate's file
                for (String existingFilename : act.fileList()) {
                    if (existingFilename.equals(filename) &&
                            !nameField.getText().toString().equals(act.currentPlateName)) {
                        Toast toast = Toast.makeText(act,
                                act.getString(R.string.sample_info_save_used_name),
                                Toast.LENGTH_LONG);
                        act.playSoundEffect((short) 1);
                        // getView can return null, and then the message is shown without the red
                        // colour.
                        TextView textView = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                        if (textView != null) textView.setTextColor(Color.RED);
                        toast.show();
                        return;
                    }
                }
                try {
                    MicroscopeFragment microscopeFragment =
                            (MicroscopeFragment) act.findLabFragmentByIndex(1);
                    if (microscopeFragment != null && microscopeFragment.microscopeGlView != null) {
                        // Mode 0 is MODE_PRIVATE, which replaces the contents of an existing file.
                        // The file is opened only when the GL-thread task is there to take the
                        // open stream, write it and close it.
                        FileOutputStream outputStream = act.openFileOutput(filename, 0);
                        microscopeFragment.microscopeGlView.queueEvent(new DialogTaskRunnable(microscopeFragment, act, outputStream, 4));
                    }
                    act.plateDisplayName = sampleNameString;
                    act.loadChallengeId = -1;
                    act.currentPlateName = sampleNameString;
                    act.oldPlateLoaded = true;
                    act.captureReloadColorBaseline();
                    act.getActionBar().setTitle(act.plateDisplayName);
                    Toast.makeText(act, act.getString(R.string.toast_saved), Toast.LENGTH_LONG).show();
                    if (isRename) {
                        // Posting through the decor view runs the follow-up on the UI thread 180
                        // ms later, and only for a changed name.
                        act.getWindow().getDecorView().postDelayed(new DeferredCall(this, 9), 180L);
                    }
                } catch (FileNotFoundException fileNotFoundException) {
                    fileNotFoundException.printStackTrace();
                    Toast.makeText(act, act.getString(R.string.toast_save_failed), Toast.LENGTH_LONG).show();
                } catch (IllegalArgumentException iae) {
                    act.playSoundEffect((short) 1);
                    Toast badNameToast = Toast.makeText(act,
                            act.getString(R.string.toast_bad_name),
                            Toast.LENGTH_LONG);
                    TextView badNameText = badNameToast.getView() == null ? null : badNameToast.getView().findViewById(android.R.id.message);
                    if (badNameText != null) badNameText.setTextColor(Color.RED);
                    badNameToast.show();
                }
                break;
            }
            default: {
                // Trimming turns a name of only spaces into an empty one, which is then ignored.
                // The reserved-name check is case-sensitive, so "default theme" still passes.
                String name = nameField.getText().toString().trim();
                if (name.length() != 0 && !"Default Theme".equals(name)) {
                    UiThemeEditorSession editor = activity.uiThemeEditorSession;
                    // The normalised name is stored in the session first, so the save and later
                    // editor lookups use the same name.
                    editor.currentName = ProfileStore.normalizeProfileName(name);
                    ProfileStore.saveNamedProfile(editor.appContext, editor.currentName,
                            editor.theme);
                    activity.populateUiThemeEditor();
                }
                break;
            }
        }
    }
}
