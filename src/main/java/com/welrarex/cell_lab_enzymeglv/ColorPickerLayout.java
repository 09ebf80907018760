/*
 * Builds a horizontal row of two labelled spinners, texture then distribution, each filled from a
 * string array. The constructor preselects the given modes through ChallengeManager before
 * attaching the listeners. The two getters map the current selection back to a mode index.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

/**
 * The texture and distribution spinners of a colour picker. Spinner positions are the stored
 * modes (ChallengeManager.texturePosition/distributionPosition are the inverse), and every user
 * change reports both modes to changeListener unless suppressCallbacks is set.
 */
public final class ColorPickerLayout extends LinearLayout {
    public boolean suppressCallbacks = false;
    public final Spinner textureSpinner;
    public final Spinner distributionSpinner;
    public OnPositionChangedListener changeListener;

    public ColorPickerLayout(Activity activity, int textureMode, int distributionMode) {
        super(activity);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView textureLabel = new TextView(activity);
        textureLabel.setText(activity.getString(R.string.ge_texture) + ":");
        // -2 is WRAP_CONTENT, so each label keeps the width of its text.
        addView(textureLabel, new LinearLayout.LayoutParams(-2, -2));
        textureSpinner = new Spinner(activity);
        textureSpinner.setAdapter(new ArrayAdapter<String>(activity, R.layout.spinner_item, activity.getResources().getStringArray(R.array.ge_texture_names)));
        // Width 0 with weight 1 makes the two spinners split the space left after the labels
        // equally.
        addView(textureSpinner, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView distributionLabel = new TextView(activity);
        distributionLabel.setText(activity.getString(R.string.ge_distribution) + ":");
        addView(distributionLabel, new LinearLayout.LayoutParams(-2, -2));
        distributionSpinner = new Spinner(activity);
        distributionSpinner.setAdapter(new ArrayAdapter<String>(activity, R.layout.spinner_item, activity.getResources().getStringArray(R.array.ge_distribution_names)));
        addView(distributionSpinner, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // The initial selection is made before the listeners are attached, so it reports nothing.
        textureSpinner.setSelection(ChallengeManager.texturePosition(textureMode), false);
        // The false argument turns off the animation of this initial selection.
        distributionSpinner.setSelection(ChallengeManager.distributionPosition(distributionMode), false);
        textureSpinner.setOnItemSelectedListener(new SpinnerChangeListener(this, 4));
        distributionSpinner.setOnItemSelectedListener(new SpinnerChangeListener(this, 4));
    }

    public final int getTextureMode() {
        int position = textureSpinner.getSelectedItemPosition();
        // A position outside 0 to TEXTURE_MODES - 1 falls back to mode 0. This covers -1
        // (Spinner.INVALID_POSITION) when nothing is selected, and any array entry beyond the
        // known modes.
        return position >= 0 && position < ChallengeManager.TEXTURE_MODES ? position : 0;
    }

    public final int getDistributionMode() {
        int position = distributionSpinner.getSelectedItemPosition();
        // Same bounds rule as getTextureMode, against DISTRIBUTION_MODES.
        return position >= 0 && position < ChallengeManager.DISTRIBUTION_MODES ? position : 0;
    }
}
