/*
 * Serves several unrelated button actions from one class, chosen by kind, with target and payload
 * typed as Object and cast per case. Kinds 0 to 3 expect a LabActivity target with, in turn, a
 * ThemeProfile, a theme key String, an ImageButton or an AlertDialog[] payload; any other kind
 * expects a MicroscopeFragment and a File. A mismatched pair fails with ClassCastException only
 * when the button is clicked. The theme cases edit the profile and then rebuild the theme editor,
 * the spacing case flips a preference and refreshes open editors, and the default opens the file
 * in Chrome.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.io.File;

public final class LabActionClickListener implements View.OnClickListener {
  public final int kind;
  public final Object target;
  public final Object payload;

  public LabActionClickListener(Object target, Object payload, int kind) {
    this.target = target;
    this.payload = payload;
    this.kind = kind;
  }

  @Override
  public void onClick(View view) {
    switch (kind) {
      case 0:
        // Drops the font override; populateUiThemeEditor then rebuilds the editor to show the
        // change.
        themeEditor().removeKey("macro_ui_font_family");
        activity().uiThemeEditorSession.getClass();
        activity().populateUiThemeEditor();
        break;
      case 1:
        ThemeProfile profile = activity().uiThemeEditorSession.theme;
        String key = (String) payload;
        profile.removeKey(key);
        // The key's _texture and _distribution companions are removed with it, so no part of the
        // override stays behind.
        profile.removeKey(key + "_texture");
        profile.removeKey(key + "_distribution");
        activity().uiThemeEditorSession.getClass();
        activity().populateUiThemeEditor();
        break;
      case 2:
        boolean tablet = activity().isComfortSliderSpacingEnabled();
        // Stores the opposite of the current setting, so each click flips it; the icon then shows
        // the new state.
        PreferenceManager.getDefaultSharedPreferences(activity()).edit().putBoolean("hydra_comfort_slider_spacing", !tablet).apply();
        ((ImageButton)payload).setImageResource(!tablet ? R.drawable.comfort_tablet : R.drawable.comfort_phone);
        // Index 0 is checked with instanceof and skipped if it holds another type; index 2 is cast
        // directly, so only null is tolerated there.
        EnvironmentEditorFragment editorFragment = activity().findLabFragmentByIndex(0) instanceof EnvironmentEditorFragment ? (EnvironmentEditorFragment) activity().findLabFragmentByIndex(0) : null;
        if (editorFragment != null) {
          editorFragment.refreshSliderRowSpacing();
        }
        GenomeEditorFragment genomeEditorFragment = (GenomeEditorFragment) activity().findLabFragmentByIndex(2);
        if (genomeEditorFragment != null) {
          genomeEditorFragment.refreshSliderRowSpacing();
        }
        break;
      case 3:
        AlertDialog[] dRef = (AlertDialog[]) payload;
        activity().showEnvironmentDefaultConfirmation(dRef);
        break;
      default:
        MicroscopeFragment fragment = (MicroscopeFragment) target;
        File file = (File) payload;
        // A file: URI may not leave the app (FileUriExposedException), so the file provider's is used.
        Uri uri = files.FileUris.getUriForFile(fragment.getActivity(), fragment.getActivity().getPackageName() + ".fileprovider", file);
        Intent openWithChromeIntent = new Intent(Intent.ACTION_VIEW);
        openWithChromeIntent.setDataAndType(uri, "*/*");
        openWithChromeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Grants read access to the provider URI and restricts the intent to Chrome; if Chrome is
        // not installed, startActivity throws and a toast asks for it.
        openWithChromeIntent.setPackage("com.android.chrome");
        try {
          fragment.startActivity(openWithChromeIntent);
        } catch (ActivityNotFoundException exception) {
          Toast.makeText(fragment.getActivity(), "Please install Chrome.", Toast.LENGTH_LONG).show();
        }
        break;
    }
  }

  private LabActivity activity() {
    return (LabActivity) target;
  }

  private ThemeProfile themeEditor() {
    return (ThemeProfile) payload;
  }
}
