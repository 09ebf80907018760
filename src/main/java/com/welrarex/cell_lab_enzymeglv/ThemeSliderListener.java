/*
 * Writes a theme setting from a slider: each user drag stores baseValue plus progress under key in
 * the profile and schedules a refresh of the UI editor preview.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.SeekBar;

public final class ThemeSliderListener implements SeekBar.OnSeekBarChangeListener {
  public final int baseValue;
  public final ThemeProfile profile;
  public final String key;
  public final LabActivity activity;

  public ThemeSliderListener(LabActivity activity, ThemeProfile profile, String key, int baseValue) {
    this.activity = activity;
    this.profile = profile;
    this.key = key;
    this.baseValue = baseValue;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Programmatic progress changes are ignored, so setting up the slider writes nothing.
    if (!fromUser) {
      return;
    }
    // Progress counts up from baseValue: base 10 with progress 5 stores 15.
    profile.putInt(baseValue + progress, key);
    activity.uiThemeEditorSession.getClass();
    activity.scheduleUiEditorPreviewRefresh();
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
