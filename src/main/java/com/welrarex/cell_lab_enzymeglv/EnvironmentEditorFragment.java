/*
 * Edits a working Environment through checkboxes, seek bars and a numeric text field beside each
 * seek bar, and sends it to the hosting activity, held as an EnvironmentSource from onAttach,
 * after each change. onCreateView wires every control, adds the text fields and locks the
 * radiation control at zero; refreshEnvironmentControls then copies the stored values out to the
 * controls. Seek bar progress is treated as 0..1000 and mapped linearly onto each field's range in
 * onProgressChanged, with optional snapping to 24 steps plus per-slider major points. Typed
 * numbers go through parseSliderNumber and setExactDisplayedValue, so they are stored without the
 * 1/1000 progress rounding. The working Environment is saved and restored under the key "mEnv".
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class EnvironmentEditorFragment extends Fragment implements View.OnClickListener, android.widget.CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Sizes in density-independent pixels, turned into pixels by dp() each time they are used. The
     * two row paddings are chosen by the comfort-spacing preference, and the value sizes give the
     * added text field its fixed box.
     */
    private static final float SUBSTRATE_SLIDER_ROW_COMFORT_PADDING_DP = 8.0F;
    private static final float SUBSTRATE_SLIDER_ROW_VERTICAL_PADDING_DP = 2.0F;
    private static final float SUBSTRATE_SLIDER_EDGE_PADDING_DP = 12.0F;
    private static final float SUBSTRATE_SLIDER_LABEL_MAX_WIDTH_DP = 104.0F;
    private static final float SUBSTRATE_SLIDER_LABEL_GAP_DP = 3.0F;
    private static final float SUBSTRATE_SLIDER_VALUE_WIDTH_DP = 44.0F;
    private static final float SUBSTRATE_SLIDER_VALUE_HEIGHT_DP = 32.0F;

    /**
     * Maps each seek bar id to the text field created for it in bindEnvironmentSeekbar. It is
     * cleared in onCreateView, because every new view hierarchy gets new fields.
     */
    private HashMap<Integer, EditText> sliderValueInputs;
    /**
     * Labels whose widths equalizeEnvironmentSliderLabelWidths makes equal; ids not present in the
     * layout are skipped there.
     */
    private static final int[] ENVIRONMENT_SLIDER_LABEL_IDS = new int[] {
        R.id.seekBar_radiation_text,
        R.id.seekBar_viscosity_text,
        R.id.seekBar_fricd_text,
        R.id.seekBar_frics_text,
        R.id.seekBar_food_text,
        R.id.seekBar_food_size_text,
        R.id.seekBar_food_lump_text,
        R.id.seekBar_food_lump_size_text,
        R.id.seekBar_food_layer_text,
        R.id.seekBar_salinity_text,
        R.id.seekBar_light_text,
        R.id.seekBar_lightRange_text,
        R.id.seekBar_lightT_text,
        R.id.seekBar_grav_text,
        R.id.seekBar_dens_text,
        R.id.seekBar_grad_text,
        R.id.seekBar_nitrate_text
    };

    /**
     * Set in onAttach. pushEnvironmentUpdate calls through it with no null check, so updates must
     * not be pushed before attach.
     */
    private EnvironmentSource environmentCallback = null;
    /**
     * The Environment being edited. Every control reads from and writes to this object, and
     * pushEnvironmentUpdate hands it to the renderer queue.
     */
    Environment editedEnvironment;
    TextView sampleInfoTextView;
    /**
     * Found in onCreateView. Its geneCheckBoxes and geneIndices arrays run in parallel: box j
     * toggles enabledFlags[geneIndices[j]].
     */
    private GenePoolView genePoolView;

    public EnvironmentEditorFragment() {
        sliderValueInputs = new HashMap<Integer, EditText>();
    }

    /**
     * Changes only the top and bottom padding of the seek bar's row, keeping the row's own left
     * and right padding. Seek bars whose parent is not a RelativeLayout are left alone.
     */
    private void applySliderRowSpacing(SeekBar b) {
        if (b == null) return;

        ViewParent parent = b.getParent();
        if (!(parent instanceof RelativeLayout)) return;

        RelativeLayout row = (RelativeLayout) parent;
        int verticalPadding = sliderRowVerticalPadding();
        row.setPadding(row.getPaddingLeft(), verticalPadding, row.getPaddingRight(), verticalPadding);
    }

    /**
     * Runs when the user confirms or leaves a value field. Radiation is only reset to "0.000" and
     * nothing is pushed. For other sliders the text is parsed, clamped and stored, shown again in
     * its clamped form, and sent. For example "200" in the viscosity field becomes 150.0 and the
     * field reads "150.000".
     */
    final void applySliderValueInput(int id, EditText input) {
        try {
            if (id == R.id.seekBar_radiation) {
                input.setText(formatSliderNumber(0.0));
                return;
            }

            double value = parseSliderNumber(input.getText().toString());
            value = setExactDisplayedValue(id, value);
            input.setText(formatSliderNumber(value));
            pushEnvironmentUpdate();
        } catch (NumberFormatException ex) {
            // Unparsable text, including an empty field, is replaced by the stored value. Passing
            // force=true is needed because the field may still hold focus.
            updateSliderValueInput(id, true);
        }
    }

    /**
     * The id must name a CheckBox in the layout, since the cast and the listener call have no null
     * check.
     */
    private void bindEnvironmentCheckbox(View root, int id) {
        CheckBox checkBox = (CheckBox) root.findViewById(id);
        disableAutomaticViewState(checkBox);
        checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * Sets up one environment seek bar. It adds horizontal padding, creates its value field, and
     * re-lays the RelativeLayout row so the field sits at the right edge and the bar ends to its
     * left. The field is registered in sliderValueInputs even when the row is not a RelativeLayout
     * and the field is never added to the screen.
     */
    private void bindEnvironmentSeekbar(View root, int id) {
        SeekBar seekBar = (SeekBar) root.findViewById(id);
        seekBar.setOnSeekBarChangeListener(this);
        configureEnvironmentTickedSeekBar(seekBar, id);

        int sidePadding = dp(SUBSTRATE_SLIDER_EDGE_PADDING_DP);
        seekBar.setPadding(sidePadding, seekBar.getPaddingTop(), sidePadding, seekBar.getPaddingBottom());

        EditText input = createSliderValueInput();
        // The field needs an id of its own for the LEFT_OF rule below. Offsetting the seek bar id
        // keeps it from matching the bar's id.
        input.setId(seekBar.getId() + 1000000);
        // Turns off the framework's saving of these views' own state, so their contents come only
        // from editedEnvironment, which is restored from "mEnv" and copied out by
        // refreshEnvironmentControls.
        disableAutomaticViewState(seekBar);
        disableAutomaticViewState(input);

        ViewParent row = seekBar.getParent();
        if (row instanceof RelativeLayout) {
            RelativeLayout relativeRow = (RelativeLayout) row;
            applySliderRowSpacing(seekBar);

            RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(
                    dp(SUBSTRATE_SLIDER_VALUE_WIDTH_DP),
                    dp(SUBSTRATE_SLIDER_VALUE_HEIGHT_DP)
            );
            inputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Lines the field's bottom up with the bar's bottom, so both share a baseline in the
            // row.
            inputParams.addRule(RelativeLayout.ALIGN_BOTTOM, seekBar.getId());
            inputParams.setMargins(
                    dp(1.0F),
                    0,
                    dp(2.0F),
                    0
            );
            input.setLayoutParams(inputParams);

            // Builds on a copy of the existing params to keep the layout's other rules and
            // margins. The ALIGN_PARENT_RIGHT rule is then cleared with 0, because that edge now
            // belongs to the field.
            RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) seekBar.getLayoutParams());
            seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            seekBarParams.addRule(RelativeLayout.LEFT_OF, input.getId());
            seekBarParams.setMargins(dp(SUBSTRATE_SLIDER_LABEL_GAP_DP), seekBarParams.topMargin, dp(1.0F), seekBarParams.bottomMargin);
            seekBar.setLayoutParams(seekBarParams);

            relativeRow.addView(input);
        }

        sliderValueInputs.put(id, input);

        // The id captured here is the seek bar id, so both listeners update the slider that owns
        // this field.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Both the soft keyboard's Done action and a hardware Enter key release confirm
                // the value.
                if (isDoneEditorAction(actionId, event)) {
                    applySliderValueInput(id, (EditText) view);
                    hideKeyboardForView(view);
                    return true;
                }
                return false;
            }
        });

        // Leaving the field also applies its text, so a value typed without pressing Done is not
        // lost.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    applySliderValueInput(id, (EditText) view);
                }
            }
        });
    }

    /**
     * Clamps value into [minimum, maximum]. With minimum greater than maximum the result is always
     * minimum.
     */
    private double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Has an effect only on TickedSeekBar instances. Ticks show only when snapping is on, and
     * never on the radiation bar, whose thumb is locked. Major fractions may be null for sliders
     * without extra snap points.
     */
    private void configureEnvironmentTickedSeekBar(SeekBar seekBar, int id) {
        if (!(seekBar instanceof TickedSeekBar)) return;

        TickedSeekBar tickedSeekBar = (TickedSeekBar) seekBar;
        tickedSeekBar.setTicksVisible(isSnapValuesEnabled() && (id != R.id.seekBar_radiation));
        tickedSeekBar.setMajorTickFractions(environmentDefaultMajorFractions(id));
    }

    /**
     * The value field uses a numeric keyboard that allows a decimal point and a sign, and offers a
     * Done action that the editor-action listener treats as confirm.
     */
    private EditText createSliderValueInput() {
        EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);
        input.setTextSize(12.0F);
        input.setPadding(dp(4.0F), 0, dp(4.0F), 0);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        return input;
    }

    /**
     * A view saves state only when both flags allow it: its own save flag, and the flag that lets
     * its parent trigger the save.
     */
    private void disableAutomaticViewState(View view) {
        if (view == null) return;

        view.setSaveEnabled(false);
        view.setSaveFromParentEnabled(false);
    }

    /**
     * Locks the radiation controls at zero and dims them. This must run after
     * bindEnvironmentSeekbar, because the radiation value field is looked up in sliderValueInputs.
     * radiationChance is forced to 0 here, in onProgressChanged, in applySliderValueInput and in
     * refreshEnvironmentControls.
     */
    private void disableRadiationControls(View root) {
        SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekBar_radiation);
        TextView label = (TextView) root.findViewById(R.id.seekBar_radiation_text);
        EditText input = sliderValueInputs.get(Integer.valueOf(R.id.seekBar_radiation));

        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
            seekBar.setAlpha(0.45F);
        }
        if (label != null) {
            label.setText(R.string.substrate_radiation_under_construction);
            label.setAlpha(0.65F);
        }
        if (input != null) {
            input.setText(formatSliderNumber(0.0));
            input.setEnabled(false);
            input.setAlpha(0.45F);
        }
        if (editedEnvironment != null) {
            editedEnvironment.radiationChance = 0.0;
        }
    }

    /**
     * Returns the stored Environment value behind a seek bar; the float fields salinity and speed
     * are widened to double. An unknown id gives 0.0. The result feeds the text fields and is the
     * fallback of setExactDisplayedValue.
     */
    private double displayedValueForSeekbar(int id) {
        double value = 0.0;
        switch (id) {
            case R.id.seekBar_radiation:
                value = editedEnvironment.radiationChance;
                break;
            case R.id.seekBar_food:
                value = editedEnvironment.lossRate;
                break;
            case R.id.seekBar_food_size:
                value = editedEnvironment.uptakeRate;
                break;
            case R.id.seekBar_food_lump:
                value = editedEnvironment.foodLumps;
                break;
            case R.id.seekBar_food_lump_size:
                value = editedEnvironment.offsetY;
                break;
            case R.id.seekBar_food_layer:
                value = editedEnvironment.speed;
                break;
            case R.id.seekBar_light:
                value = editedEnvironment.decayRate;
                break;
            case R.id.seekBar_lightRange:
                value = editedEnvironment.temperature;
                break;
            case R.id.seekBar_lightT:
                value = editedEnvironment.pressure;
                break;
            case R.id.seekBar_salinity:
                value = editedEnvironment.salinity;
                break;
            case R.id.seekBar_viscosity:
                value = editedEnvironment.viscosity;
                break;
            case R.id.seekBar_fricd:
                value = editedEnvironment.driftX;
                break;
            case R.id.seekBar_frics:
                value = editedEnvironment.driftY;
                break;
            case R.id.seekBar_grav:
                value = editedEnvironment.ionLevel;
                break;
            case R.id.seekBar_dens:
                value = editedEnvironment.oxygenLevel;
                break;
            case R.id.seekBar_grad:
                value = editedEnvironment.acidity;
                break;
            case R.id.seekBar_nitrates:
                value = editedEnvironment.nitrateLevel;
                break;
        }
        return value;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5 px, and 12 dp at density 2.0 gives 24 px.
     */
    private int dp(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5F);
    }

    /**
     * Extra snap targets for snapEnvironmentProgress, given as fractions of the bar, and also
     * drawn as major ticks. For example the 0.5 of seekBar_dens maps to oxygenLevel -3.3 + 0.5 *
     * 6.6 = 0.0, and the 0.7 of seekBar_food to about 10.5. A new array is built on each call, and
     * null means there are no extra targets.
     */
    private float[] environmentDefaultMajorFractions(int id) {
        switch (id) {
            case R.id.seekBar_dens:
                return new float[] { 0.5F };
            case R.id.seekBar_food:
                return new float[] { 0.7F };
            case R.id.seekBar_food_lump_size:
                return new float[] { 0.10526316F };
            case R.id.seekBar_food_size:
                return new float[] { 0.20205206F };
            case R.id.seekBar_salinity:
                return new float[] { 0.3F };
            case R.id.seekBar_viscosity:
                return new float[] { 0.4F };
            default:
                return null;
        }
    }

    /**
     * Gives every present label the widest label's natural width, but no more than 104 dp, so all
     * bars start at the same x. Labels cut to that cap may wrap onto two lines. If no label is
     * found or all measure zero, nothing changes.
     */
    private void equalizeEnvironmentSliderLabelWidths(View root) {
        int maxWidth = 0;
        for (int labelId : ENVIRONMENT_SLIDER_LABEL_IDS) {
            TextView label = (TextView) root.findViewById(labelId);
            if (label == null) continue;
            // Passing the UNSPECIFIED constant as the spec measures each label at its natural,
            // unwrapped size.
            label.measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED);
            maxWidth = Math.max(maxWidth, label.getMeasuredWidth());
        }

        if (maxWidth <= 0) return;

        int targetWidth = Math.min(maxWidth, dp(SUBSTRATE_SLIDER_LABEL_MAX_WIDTH_DP));
        for (int labelId : ENVIRONMENT_SLIDER_LABEL_IDS) {
            TextView label = (TextView) root.findViewById(labelId);
            if (label == null) continue;
            label.setWidth(targetWidth);
            label.setSingleLine(false);
            label.setMaxLines(2);
            label.setIncludeFontPadding(false);
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator, so the text always parses back, and 10.5
     * shows as "10.500".
     */
    private String formatSliderNumber(double value) {
        return String.format(Locale.US, "%1$.3f", new Object[] { Double.valueOf(value) });
    }

    /**
     * Turns a typed value into the bar fraction 0..1, using the same ranges as onProgressChanged,
     * after clamping. For example seekBar_dens 1.1 gives (1.1 + 3.3) / 6.6 ≈ 0.667, and
     * seekBar_grad -0.5 gives 0.25. Unknown ids give 0.0.
     */
    private double fractionForDisplayedValue(int id, double value) {
        switch (id) {
            case R.id.seekBar_radiation:
                return clamp(value, 0.0, 0.09) / 0.09;
            case R.id.seekBar_food:
                return clamp(value, 0.0, 15.0) / 14.999999999999998;
            case R.id.seekBar_food_size:
                return (clamp(value, 0.021599999999999998, 1.152) - 0.021599999999999998) / 1.1303999999999998;
            case R.id.seekBar_food_lump:
                return clamp(value, 0.0, 100.0) / 100.0;
            case R.id.seekBar_food_lump_size:
                return (clamp(value, 0.01, 0.2) - 0.01) / 0.19;
            case R.id.seekBar_food_layer:
                return clamp(value, 0.0, 1.0);
            case R.id.seekBar_salinity:
                return clamp(value, 0.0, 1.0);
            case R.id.seekBar_light:
                return clamp(value, 0.0, 2.0) / 2.0;
            case R.id.seekBar_lightT:
                return clamp(value, 0.0, 1.0);
            case R.id.seekBar_lightRange:
                return clamp(value, 0.0, 1.0);
            case R.id.seekBar_viscosity:
                return clamp(value, 0.0, 150.0) / 150.0;
            case R.id.seekBar_fricd:
                return clamp(value, 0.0, 8.0) / 8.0;
            case R.id.seekBar_frics:
                return clamp(value, 0.0, 8.0) / 8.0;
            case R.id.seekBar_grav:
                return clamp(value, 0.0, 1.0);
            case R.id.seekBar_dens:
                return (clamp(value, -3.3, 3.3) + 3.3) / 6.6;
            case R.id.seekBar_grad:
                return clamp(value, -2.0, 0.0) / -2.0;
            case R.id.seekBar_nitrates:
                return clamp(value, 0.0, 1.0);
            default:
                return 0.0;
        }
    }

    /**
     * Does nothing when the fragment is detached or the view is null.
     */
    final void hideKeyboardForView(View view) {
        Activity activity = getActivity();
        if (activity == null || view == null) return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides only the value field. The bar and its label are hidden separately in onCreateView.
     */
    private void hideSliderInput(int id) {
        EditText input = sliderValueInputs.get(Integer.valueOf(id));
        if (input != null) {
            input.setVisibility(View.GONE);
        }
    }
    /**
     * Requiring ACTION_UP makes a hardware Enter confirm once per press instead of on both key
     * down and key up.
     */
    final boolean isDoneEditorAction(int actionId, KeyEvent event) {
        return (actionId == EditorInfo.IME_ACTION_DONE) ||
                ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP));
    }

    /**
     * Snapping is on by default: both when the fragment has no activity and when the preference
     * has never been set.
     */
    private boolean isSnapValuesEnabled() {
        Activity activity = getActivity();
        if (activity == null) return true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getBoolean("hydra_snap_values", true);
    }

    /**
     * Accepts both comma and dot as the decimal mark. When both appear, the later one is the
     * decimal point and the other is removed as grouping: "1.234,5" gives 1234.5 and "1,234.5"
     * gives 1234.5. A lone comma is a decimal point, so "1,234" gives 1.234. Unicode minus becomes
     * '-', and spaces are dropped. Anything else that Double.parseDouble rejects, such as "",
     * throws NumberFormatException.
     */
    private double parseSliderNumber(String raw) {
        if (raw == null) throw new NumberFormatException("null");

        String trimmed = raw.trim()
                .replace('\u2212', '-')
                .replace("\u00A0", "")
                .replace(" ", "");

        int lastComma = trimmed.lastIndexOf(',');
        int lastDot = trimmed.lastIndexOf('.');
        if (lastComma >= 0 && lastDot >= 0) {
            if (lastComma > lastDot) {
                trimmed = trimmed.replace(".", "");
                trimmed = trimmed.replace(',', '.');
            } else {
                trimmed = trimmed.replace(",", "");
            }
        } else if (lastComma >= 0) {
            trimmed = trimmed.replace(',', '.');
        }

        return Double.parseDouble(trimmed);
    }

    /**
     * Hands the whole working Environment to the activity. Every control change ends here.
     */
    private void pushEnvironmentUpdate() {
        environmentCallback.queueEnvironmentUpdateToRenderer(editedEnvironment);
    }

    /**
     * Re-applies tick visibility and major ticks to every bar, so a change to the snap preference
     * shows after refreshEnvironmentControls. Without a view it does nothing.
     */
    private void refreshEnvironmentTickedSeekBars() {
        View root = getView();
        if (root == null) return;

        int[] seekBarIds = new int[] {
                R.id.seekBar_food,
                R.id.seekBar_food_size,
                R.id.seekBar_food_lump,
                R.id.seekBar_food_lump_size,
                R.id.seekBar_food_layer,
                R.id.seekBar_salinity,
                R.id.seekBar_viscosity,
                R.id.seekBar_fricd,
                R.id.seekBar_frics,
                R.id.seekBar_radiation,
                R.id.seekBar_light,
                R.id.seekBar_lightRange,
                R.id.seekBar_lightT,
                R.id.seekBar_dens,
                R.id.seekBar_grav,
                R.id.seekBar_grad,
                R.id.seekBar_nitrates
        };
        int i = 0;
        while (i < seekBarIds.length) {
            int id = seekBarIds[i];
            View view = root.findViewById(id);
            if (view instanceof SeekBar) {
                configureEnvironmentTickedSeekBar((SeekBar) view, id);
            }
            i++;
        }
    }

    /**
     * Looks the box up through the activity, so it finds nothing until the fragment's view is in
     * the activity's hierarchy. setChecked fires onCheckedChanged only when the state really
     * changes.
     */
    private void setCheckboxCheckedById(int id, boolean checked) {
        CheckBox checkBox = (CheckBox) getActivity().findViewById(id);
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }
    /**
     * Stores an exact typed value. The bar is moved first, because setProgress runs
     * onProgressChanged, which writes the value rounded to 1/1000 of the range and pushes it. The
     * switch below then overwrites that field with the exact clamped value. For example viscosity
     * 37.04 gives fraction 0.24693 and progress 247, but the stored value stays 37.04.
     */
    private double setExactDisplayedValue(int id, double value) {
        double fraction = fractionForDisplayedValue(id, value);
        SeekBar seekBar = getView() == null ? null : (SeekBar) getView().findViewById(id);
        if (seekBar != null) {
            int progress = (int) Math.round(fraction * 1000.0);
            seekBar.setProgress(Math.max(0, Math.min(1000, progress)));
        }

        switch (id) {
            case R.id.seekBar_salinity:
                value = clamp(value, 0.0, 1.0);
                editedEnvironment.salinity = (float) value;
                return value;
            case R.id.seekBar_viscosity:
                value = clamp(value, 0.0, 150.0);
                editedEnvironment.viscosity = value;
                return value;
            case R.id.seekBar_fricd:
                value = clamp(value, 0.0, 8.0);
                editedEnvironment.driftX = value;
                return value;
            case R.id.seekBar_frics:
                value = clamp(value, 0.0, 8.0);
                editedEnvironment.driftY = value;
                return value;
            case R.id.seekBar_nitrates:
                value = clamp(value, 0.0, 1.0);
                editedEnvironment.nitrateLevel = value;
                return value;
            case R.id.seekBar_grav:
                value = clamp(value, 0.0, 1.0);
                editedEnvironment.ionLevel = value;
                return value;
            case R.id.seekBar_dens:
                value = clamp(value, -3.3, 3.3);
                editedEnvironment.oxygenLevel = value;
                return value;
            case R.id.seekBar_grad:
                value = clamp(value, -2.0, 0.0);
                editedEnvironment.acidity = value;
                return value;
            case R.id.seekBar_light:
                value = clamp(value, 0.0, 2.0);
                editedEnvironment.decayRate = value;
                return value;
            case R.id.seekBar_lightT:
                value = clamp(value, 0.0, 1.0);
                editedEnvironment.pressure = value;
                return value;
            case R.id.seekBar_lightRange:
                value = clamp(value, 0.0, 1.0);
                editedEnvironment.temperature = value;
                return value;
            case R.id.seekBar_food:
                value = clamp(value, 0.0, 15.0);
                editedEnvironment.lossRate = value;
                return value;
            case R.id.seekBar_food_size:
                value = clamp(value, 0.0216, 1.152);
                editedEnvironment.uptakeRate = value;
                return value;
            case R.id.seekBar_food_lump:
                value = clamp(value, 0.0, 100.0);
                editedEnvironment.foodLumps = value;
                return value;
            case R.id.seekBar_food_lump_size:
                value = clamp(value, 0.01, 0.2);
                editedEnvironment.offsetY = value;
                return value;
            case R.id.seekBar_food_layer:
                value = clamp(value, 0.0, 1.0);
                editedEnvironment.speed = (float) value;
                return value;
        }

        // Reached for radiation and for unknown ids, which store nothing here and return the
        // current stored value.
        return displayedValueForSeekbar(id);
    }

    /**
     * The activity lookup finds the bar only once the view is attached. The value field is
     * refreshed after the bar moves, and is skipped if it has focus.
     */
    private void setSeekbarProgressFraction(int id, double fraction) {
        SeekBar seekBar = (SeekBar) getActivity().findViewById(id);
        if (seekBar != null) {
            // The fraction is rounded, not truncated, so a stored value whose fraction lands just
            // below a step (0.6999999 gives 700) keeps its step instead of dropping one on each
            // start. Fractions outside 0..1 are bounded by setProgress itself. Setting the
            // progress also runs onProgressChanged with fromUser false.
            seekBar.setProgress((int) Math.round(fraction * 1000.0));
            updateSliderValueInput(id);
        }
    }

    /**
     * With no activity it falls back to the compact 2 dp padding.
     */
    private int sliderRowVerticalPadding() {
        Activity activity = getActivity();
        boolean comfortable = activity != null
                && PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("hydra_comfort_slider_spacing", false);
        return dp(comfortable ? SUBSTRATE_SLIDER_ROW_COMFORT_PADDING_DP : SUBSTRATE_SLIDER_ROW_VERTICAL_PADDING_DP);
    }

    /**
     * Snaps a dragged position to the nearest of 25 grid points (k/24) or to a major fraction,
     * whichever is closer; a tie keeps the grid point. For example on seekBar_food, progress 690
     * gives raw 0.69, the grid point 17/24 ≈ 0.7083 at distance 0.0183, and the major 0.7 at
     * distance 0.01. The major wins, giving 700; without it the result would be 708.
     */
    private int snapEnvironmentProgress(int id, int progress) {
        float raw = Math.max(0.0F, Math.min(1.0F, (float) progress / 1000.0F));
        float stepCount = 24;
        float snapped = Math.round(raw * stepCount) / stepCount;
        float bestDistance = Math.abs(raw - snapped);

        float[] majors = environmentDefaultMajorFractions(id);
        if (majors != null) {
            int i = 0;
            while (i < majors.length) {
                float major = Math.max(0.0F, Math.min(1.0F, majors[i]));
                float distance = Math.abs(raw - major);
                if (distance < bestDistance) {
                    snapped = major;
                    bestDistance = distance;
                }
                i++;
            }
        }

        return Math.max(0, Math.min(1000, Math.round(snapped * 1000.0F)));
    }

    /**
     * The unforced form leaves a focused field alone, so progress callbacks do not overwrite text
     * being typed.
     */
    private void updateSliderValueInput(int id) {
        updateSliderValueInput(id, false);
    }
    /**
     * Refreshes every registered field, including hidden ones.
     */
    private void updateSliderValueInputs() {
        Iterator<Integer> iterator = sliderValueInputs.keySet().iterator();
        while (iterator.hasNext()) {
            updateSliderValueInput(iterator.next().intValue());
        }
    }
    /**
     * Returns "" once the fragment is detached, since the strings come from the activity. The
     * %,.1f format uses the default locale, with grouping and one decimal place.
     */
    public String formatSampleInfoText(int cellCount, double foodCount, double generationTime) {
        if (!isAdded()) return "";

        return getActivity().getString(R.string.sample_info_age) + String.format("%1$,.1f", new Object[] { Double.valueOf(generationTime) }) + " " + getActivity().getString(R.string.hour_abbreviation) + ".\n" +
                getActivity().getString(R.string.sample_info_cells) + cellCount + "\n" +
                getActivity().getString(R.string.sample_info_food) + String.format("%1$,.1f", new Object[] { Double.valueOf(foodCount) });
    }

    /**
     * Any host activity that does not implement EnvironmentSource fails here, at attach time,
     * rather than later in pushEnvironmentUpdate.
     */
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            environmentCallback = (EnvironmentSource) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement SampleInfoReceiver");
        }
    }

    /**
     * Writes the environment flag behind each fixed checkbox. A gene checkbox changes enabledFlags
     * only when it is the first entry of geneCheckBoxes; it then keeps the rule that the last
     * enabled gene cannot be switched off. Every path pushes the environment exactly once.
     */
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkBox_aging:
                editedEnvironment.agingEnabled = isChecked;
                break;
            case R.id.checkBox_die_edge:
                editedEnvironment.heated = isChecked;
                break;
            case R.id.checkBox_add_random:
                editedEnvironment.mixed = isChecked;
                break;
            case R.id.checkBox_die_terrain:
                editedEnvironment.sealed = isChecked;
                break;
            case R.id.checkBox_mobile_food:
                editedEnvironment.animated = isChecked;
                break;
            case R.id.checkBox_tweak:
                editedEnvironment.dirty = isChecked;
                break;
            default:
                if (genePoolView.geneCheckBoxes.length > 0 && genePoolView.geneCheckBoxes[0] == buttonView) {
                    int lastEnabled = -1;
                    int enabledCount = 0;
                    editedEnvironment.enabledFlags[genePoolView.geneIndices[0]] = isChecked;

                    // Check if number of enabled equals one. If so, disable checkbox.
                    for (int i = 0; i < GenePool.ENTRIES.length; i++) {
                        if (editedEnvironment.enabledFlags[i]) {
                            enabledCount++;
                            lastEnabled = i;
                        }
                    }
                    // With exactly one gene left enabled, its box is disabled so it cannot be
                    // unchecked. The early return avoids the second push after the switch.
                    if (enabledCount == 1) {
                        for (int j = 0; j < genePoolView.geneCheckBoxes.length; j++) {
                            if (genePoolView.geneIndices[j] == lastEnabled) {
                                genePoolView.geneCheckBoxes[j].setEnabled(false);
                                pushEnvironmentUpdate();
                                return;
                            }
                        }
                    } else {
                        // Enable all checkboxes.
                        for (int j = 0; j < genePoolView.geneCheckBoxes.length; j++) {
                            genePoolView.geneCheckBoxes[j].setEnabled(true);
                        }
                    }
                }
                break;
        }
        pushEnvironmentUpdate();
    }

    /**
     * Only the info button is handled; other views that share this listener are ignored.
     */
    public final void onClick(View view) {
        if (view.getId() != R.id.sample_info_info_button) return;

        String title = getString(R.string.substrate_help_title);
        Spanned message = Html.fromHtml(getString(R.string.substrate_help_current));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.help_dialog, null);
        ((TextView) layout.findViewById(R.id.text_title)).setText(title);
        ((TextView) layout.findViewById(R.id.text_help)).setText(message);
        builder.setView(layout);
        builder.setNeutralButton(getActivity().getString(R.string.dialog_button_ok), new DialogCloseClickListener(4));
        builder.show();
    }

    /**
     * A fresh start fills a new Environment from the activity's active one, which relies on
     * onAttach having checked the activity type. A restart instead takes the parcel written in
     * onSaveInstanceState, so unsaved edits survive.
     */
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            editedEnvironment = new Environment();
            EnvironmentSource source = (EnvironmentSource) getActivity();
            editedEnvironment.copyFrom(source.getActiveEnvironment());
        } else {
            editedEnvironment = savedInstanceState.getParcelable("mEnv");
        }
    }

    /**
     * Builds and wires the panel. The order matters: the seek bars must be bound, which fills
     * sliderValueInputs, before disableRadiationControls and the label sizing. The controls are
     * then filled and the result pushed.
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sample_info, container, false);
        sliderValueInputs.clear();

        ((TextView) root.findViewById(R.id.text_sample_info)).setText(formatSampleInfoText(0, 0.0, 0.0));

        bindEnvironmentCheckbox(root, R.id.checkBox_add_random);
        bindEnvironmentCheckbox(root, R.id.checkBox_die_edge);
        bindEnvironmentCheckbox(root, R.id.checkBox_die_terrain);
        bindEnvironmentCheckbox(root, R.id.checkBox_tweak);
        bindEnvironmentCheckbox(root, R.id.checkBox_aging);
        bindEnvironmentCheckbox(root, R.id.checkBox_mobile_food);
        CheckBox mixedCheckBox = (CheckBox) root.findViewById(R.id.checkBox_add_random);
        mixedCheckBox.setVisibility(View.GONE);
        // The mixed option is hidden and always forced off, whatever the source environment held.
        editedEnvironment.mixed = false;

        genePoolView = (GenePoolView) root.findViewById(R.id.gene_pool_view);
        genePoolView.setVisibility(View.GONE);
        sampleInfoTextView = (TextView) root.findViewById(R.id.text_sample_info);
        CheckBox[] checkBoxes = genePoolView.geneCheckBoxes;
        // Gene checkboxes share this fragment's listener, and onCheckedChanged identifies them by
        // reference instead of by id.
        for (int i = 0; i < checkBoxes.length; i++) {
            checkBoxes[i].setOnCheckedChangeListener(this);
        }
        bindEnvironmentSeekbar(root, R.id.seekBar_food);
        bindEnvironmentSeekbar(root, R.id.seekBar_food_size);
        bindEnvironmentSeekbar(root, R.id.seekBar_food_lump);
        bindEnvironmentSeekbar(root, R.id.seekBar_food_lump_size);
        bindEnvironmentSeekbar(root, R.id.seekBar_food_layer);
        bindEnvironmentSeekbar(root, R.id.seekBar_salinity);
        bindEnvironmentSeekbar(root, R.id.seekBar_viscosity);
        bindEnvironmentSeekbar(root, R.id.seekBar_fricd);
        bindEnvironmentSeekbar(root, R.id.seekBar_frics);
        bindEnvironmentSeekbar(root, R.id.seekBar_radiation);
        bindEnvironmentSeekbar(root, R.id.seekBar_light);
        bindEnvironmentSeekbar(root, R.id.seekBar_lightRange);
        bindEnvironmentSeekbar(root, R.id.seekBar_lightT);
        bindEnvironmentSeekbar(root, R.id.seekBar_dens);
        bindEnvironmentSeekbar(root, R.id.seekBar_grav);
        bindEnvironmentSeekbar(root, R.id.seekBar_grad);
        bindEnvironmentSeekbar(root, R.id.seekBar_nitrates);
        disableRadiationControls(root);
        equalizeEnvironmentSliderLabelWidths(root);
        root.findViewById(R.id.sample_info_info_button).setOnClickListener(this);

        // Until ChallengeManager reports item 0 as unlocked, these rows are hidden: bar, label and
        // value field together. Their values stay in editedEnvironment and are still sent.
        if (!ChallengeManager.isUnlocked(0, getActivity())) {
            root.findViewById(R.id.seekBar_food_lump).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_food_lump_text).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_food_lump_size).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_food_lump_size_text).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_food_layer).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_food_layer_text).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_fricd).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_fricd_text).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_frics).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_frics_text).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_grad).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_grad_text).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_lightT).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_lightT_text).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_salinity).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_salinity_text).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_nitrate_text).setVisibility(View.GONE);
            root.findViewById(R.id.seekBar_nitrates).setVisibility(View.GONE);
            hideSliderInput(R.id.seekBar_food_lump);
            hideSliderInput(R.id.seekBar_food_lump_size);
            hideSliderInput(R.id.seekBar_food_layer);
            hideSliderInput(R.id.seekBar_fricd);
            hideSliderInput(R.id.seekBar_frics);
            hideSliderInput(R.id.seekBar_grad);
            hideSliderInput(R.id.seekBar_lightT);
            hideSliderInput(R.id.seekBar_salinity);
            hideSliderInput(R.id.seekBar_nitrates);
        }

        refreshEnvironmentControls();
        // Sends the environment at once, so the renderer sees the forced values: mixed off and
        // radiationChance 0.
        pushEnvironmentUpdate();
        WindowStyleHelper.styleView(root, false);
        return root;
    }

    /**
     * Turns a bar position into its environment value and stores it. This covers user drags and
     * the setProgress calls made by code, such as refreshEnvironmentControls and
     * setExactDisplayedValue. The value is pushed on every call. Examples: seekBar_dens at 750
     * gives -3.3 + 0.75 * 6.6 = 1.65, and seekBar_grad at 250 gives -0.5.
     */
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (environmentCallback != null) {
            // When snapping moves the thumb, setProgress runs this method again with fromUser
            // false, and that call stores the snapped value. Going on with the snapped progress
            // keeps the unsnapped value from being written, and still updates the readout.
            if (fromUser && seekBar.getId() != R.id.seekBar_radiation && isSnapValuesEnabled()) {
                int snapped = snapEnvironmentProgress(seekBar.getId(), progress);
                if (snapped != progress) {
                    seekBar.setProgress(snapped);
                    progress = snapped;
                }
            }

            double value;
            // Progress 0..1000 becomes a fraction 0..1, so every stored value from a bar is a
            // multiple of 1/1000 of its range.
            double fraction = (double) progress / 1000.0;

            switch (seekBar.getId()) {
                case R.id.seekBar_dens:
                    value = (-3.3 + (fraction * 6.6));
                    editedEnvironment.oxygenLevel = value;
                    break;
                case R.id.seekBar_fricd:
                    value = fraction * 8.0;
                    editedEnvironment.driftX = value;
                    break;
                case R.id.seekBar_frics:
                    value = fraction * 8.0;
                    editedEnvironment.driftY = value;
                    break;
                case R.id.seekBar_grad:
                    value = (0.0 + (fraction * -2.0));
                    editedEnvironment.acidity = value;
                    break;
                case R.id.seekBar_grav:
                    value = (0.0 + (fraction * 1.0));
                    editedEnvironment.ionLevel = value;
                    break;
                case R.id.seekBar_light:
                    value = fraction * 2.0;
                    editedEnvironment.decayRate = value;
                    break;
                case R.id.seekBar_lightRange:
                    value = fraction * 1.0;
                    editedEnvironment.temperature = value;
                    break;
                case R.id.seekBar_lightT:
                    value = fraction;
                    editedEnvironment.pressure = value;
                    break;
                case R.id.seekBar_nitrates:
                    value = fraction;
                    editedEnvironment.nitrateLevel = value;
                    break;
                // Radiation always stores 0, whatever the progress.
                case R.id.seekBar_radiation:
                    value = 0.0;
                    editedEnvironment.radiationChance = 0.0;
                    break;
                case R.id.seekBar_salinity:
                    // Salinity and food-layer values pass through float before being stored in
                    // their float fields.
                    value = (float) fraction;
                    editedEnvironment.salinity = (float) value;
                    break;
                case R.id.seekBar_viscosity:
                    value = fraction * 150.0;
                    editedEnvironment.viscosity = value;
                    break;
                case R.id.seekBar_food:
                    value = fraction * 14.999999999999998;
                    editedEnvironment.lossRate = value;
                    break;
                case R.id.seekBar_food_size:
                    value = (0.021599999999999998 + (fraction * 1.1303999999999998));
                    editedEnvironment.uptakeRate = value;
                    break;
                case R.id.seekBar_food_lump:
                    value = fraction * 100.0;
                    editedEnvironment.foodLumps = value;
                    break;
                case R.id.seekBar_food_lump_size:
                    value = (0.01 + (fraction * 0.19));
                    editedEnvironment.offsetY = value;
                    break;
                case R.id.seekBar_food_layer:
                    value = (float) fraction;
                    editedEnvironment.speed = (float) value;
                    break;
                default:
                    value = 0.0;
            }
            // The shared readout shows the value only for user drags; code-driven updates leave it
            // unchanged.
            if (fromUser) {
                ((TextView) getActivity().findViewById(R.id.text_sample_info_value))
                        .setText(getString(R.string.signal_val_dialog_value) + ": " +
                                String.format("%1$,.3f", new Object[] { Double.valueOf(value) }));
            }
            updateSliderValueInput(seekBar.getId());
            pushEnvironmentUpdate();
        }
    }

    /**
     * Saves the working Environment under the key that onCreate reads back on restore.
     */
    public final void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        save.putParcelable("mEnv", editedEnvironment);
    }

    /**
     * Refreshing here as well as in onCreateView matters, because the activity-level lookups in
     * setSeekbarProgressFraction and setCheckboxCheckedById, and getView in
     * refreshEnvironmentTickedSeekBars, only find the views once they are attached.
     */
    public final void onStart() {
        super.onStart();
        refreshEnvironmentControls();
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Half a second after each drag ends, a DeferredCall with code 0 is posted on a Handler bound
     * to the current thread's looper.
     */
    public final void onStopTrackingTouch(SeekBar seekBar) {
        new Handler().postDelayed(new DeferredCall(this, 0), 500);
    }

    /**
     * Copies editedEnvironment out to every control. Each bar move runs onProgressChanged, which
     * writes the value rounded to the 1/1000 progress step back into the environment and pushes
     * it. Checkbox changes run onCheckedChanged. Radiation is reset to 0 first, so its bar always
     * lands at 0.
     */
    public final void refreshEnvironmentControls() {
        editedEnvironment.radiationChance = 0.0;
        refreshEnvironmentTickedSeekBars();
        setSeekbarProgressFraction(R.id.seekBar_radiation, editedEnvironment.radiationChance / 0.09);
        setSeekbarProgressFraction(R.id.seekBar_food, editedEnvironment.lossRate / 14.999999999999998);
        setSeekbarProgressFraction(R.id.seekBar_food_size, (editedEnvironment.uptakeRate - 0.021599999999999998) / 1.1303999999999998);
        setSeekbarProgressFraction(R.id.seekBar_food_lump, editedEnvironment.foodLumps / 100.0);
        setSeekbarProgressFraction(R.id.seekBar_food_lump_size, (editedEnvironment.offsetY - 0.01) / 0.19);
        setSeekbarProgressFraction(R.id.seekBar_food_layer, editedEnvironment.speed);
        setSeekbarProgressFraction(R.id.seekBar_salinity, editedEnvironment.salinity);
        setSeekbarProgressFraction(R.id.seekBar_light, editedEnvironment.decayRate / 2.0);
        setSeekbarProgressFraction(R.id.seekBar_lightT, editedEnvironment.pressure / 1.0);
        setSeekbarProgressFraction(R.id.seekBar_lightRange, editedEnvironment.temperature / 1.0);
        setSeekbarProgressFraction(R.id.seekBar_viscosity, editedEnvironment.viscosity / 150.0);
        setSeekbarProgressFraction(R.id.seekBar_fricd, editedEnvironment.driftX / 8.0);
        setSeekbarProgressFraction(R.id.seekBar_frics, editedEnvironment.driftY / 8.0);
        // Subtracting -3.3 shifts the range start to zero, the inverse of onProgressChanged:
        // oxygenLevel 0.0 gives 0.5, progress 500.
        setSeekbarProgressFraction(R.id.seekBar_dens, (editedEnvironment.oxygenLevel - -3.3) / 6.6);
        setSeekbarProgressFraction(R.id.seekBar_grav, (editedEnvironment.ionLevel - 0.0) / 1.0);
        // Dividing by -2.0 maps acidity 0..-2 onto 0..1, so acidity -1.0 gives progress 500.
        setSeekbarProgressFraction(R.id.seekBar_grad, (editedEnvironment.acidity - 0.0) / -2.0);
        setSeekbarProgressFraction(R.id.seekBar_nitrates, editedEnvironment.nitrateLevel);

        setCheckboxCheckedById(R.id.checkBox_add_random, editedEnvironment.mixed);
        setCheckboxCheckedById(R.id.checkBox_die_edge, editedEnvironment.heated);
        setCheckboxCheckedById(R.id.checkBox_die_terrain, editedEnvironment.sealed);
        setCheckboxCheckedById(R.id.checkBox_tweak, editedEnvironment.dirty);
        setCheckboxCheckedById(R.id.checkBox_aging, editedEnvironment.agingEnabled);
        setCheckboxCheckedById(R.id.checkBox_mobile_food, editedEnvironment.animated);
        if (genePoolView != null) {
            int i = 0;
            while (i < genePoolView.geneCheckBoxes.length) {
                genePoolView.geneCheckBoxes[i].setChecked(editedEnvironment.enabledFlags[genePoolView.geneIndices[i]]);
                i++;
            }
        }

        // Reapplies the last-enabled-gene lock of onCheckedChanged to the restored flags, so a
        // restored state with a single gene still cannot be emptied. The value fields are
        // refreshed on both paths.
        int lastEnabled = -1;
        int enabledCount = 0;
        for (int i = 0; i < GenePool.ENTRIES.length; i++) {
            if (editedEnvironment.enabledFlags[i]) {
                enabledCount++;
                lastEnabled = i;
            }
        }
        if (enabledCount == 1) {
            for (int j = 0; j < genePoolView.geneCheckBoxes.length; j++) {
                if (genePoolView.geneIndices[j] == lastEnabled) {
                    genePoolView.geneCheckBoxes[j].setEnabled(false);
                    updateSliderValueInputs();
                    return;
                }
            }
        } else {
            // Enable all checkboxes.
            for (int j = 0; j < genePoolView.geneCheckBoxes.length; j++) {
                genePoolView.geneCheckBoxes[j].setEnabled(true);
            }
        }
        updateSliderValueInputs();
    }

    /**
     * Re-applies the vertical row padding after the spacing preference changes. It does nothing
     * when the fragment has no view.
     */
    public void refreshSliderRowSpacing() {
        View root = getView();
        if (root == null) return;

        refreshSliderRowSpacing(root);
    }

    /**
     * force=true overwrites even a focused field; applySliderValueInput uses it to undo unparsable
     * text. Ids with no registered field are ignored.
     */
    final void updateSliderValueInput(int id, boolean force) {
        EditText input = sliderValueInputs.get(Integer.valueOf(id));
        if (input == null) return;
        if (!force && input.hasFocus()) return;

        input.setText(formatSliderNumber(displayedValueForSeekbar(id)));
    }

    /**
     * Walks the whole view tree depth-first and pads the row of every SeekBar found, including
     * bars outside this fragment's list.
     */
    private void refreshSliderRowSpacing(View view) {
        if (view instanceof SeekBar) {
            applySliderRowSpacing((SeekBar) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int i = 0;
            while (i < group.getChildCount()) {
                refreshSliderRowSpacing(group.getChildAt(i));
                i++;
            }
        }
    }

}
