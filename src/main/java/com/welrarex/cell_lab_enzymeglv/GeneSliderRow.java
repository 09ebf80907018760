/*
 * Edits one float parameter of the selected gene through a seek bar and a typed number field.
 * createView builds the label, bar and field once, and refreshView then shows or hides the row for
 * the selected gene's cell type and pushes the stored value into both controls. Drags arrive in
 * onProgressChanged and typed text in applyValueInput. Both write
 * fragment.editedGenes[fragment.selectedGeneIndex].floatParams[laneIndex] and ask the fragment to
 * resend the genome to its preview. The row shares the fragment's gene array and selected index
 * and obeys its refreshingControls flag. Until createView has run, refreshView only toggles
 * visibility.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

/**
 * Slider row for one float parameter of the selected gene: floatParams[index], over the gene
 * table's paramMins..paramMaxs, or over min..max when explicitRange is set. Subclasses may change
 * the resolution, the progress mapping and the ticks.
 */
public class GeneSliderRow extends LaneRow implements SeekBar.OnSeekBarChangeListener {
  /**
   * Owner of the edited genes, the selected mode index and the shared widget helpers this row
   * calls.
   */
  public final GenomeEditorFragment fragment;
  public final int sliderIndex;
  /**
   * When true, explicitMin and explicitMax replace the gene table's paramMins/paramMaxs entries
   * for this row's range.
   */
  public final boolean explicitRange;
  public final float explicitMin;
  public final float explicitMax;
  public SeekBar seekBar = null;
  public EditText valueInput;

  public GeneSliderRow(GenomeEditorFragment fragment, String title, String tip, int index, CellType cellType, int drawFlags,
      int sliderIndex, boolean explicitRange, float min, float max) {
    super(title, tip, index, cellType, drawFlags);
    this.fragment = fragment;
    this.sliderIndex = sliderIndex;
    this.explicitRange = explicitRange;
    this.explicitMin = min;
    this.explicitMax = max;
    // The help dialog shows this general slider tip after the row's own tipText, separated by two
    // line breaks.
    this.tip = fragment.getActivity().getString(R.string.tip_title_slider);
  }

  /**
   * The number of seek bar steps, re-read on every refresh so that a changed
   * fragment.sliderResolution takes effect.
   */
  public int getResolution() {
    return fragment.sliderResolution;
  }

  public float getMin() {
    return explicitRange ? explicitMin : Gene.paramMins[laneIndex];
  }

  public float getMax() {
    return explicitRange ? explicitMax : Gene.paramMaxs[laneIndex];
  }

  /**
   * Linear mapping from progress to value. For example, min -1, max 1, bar max 1000 and progress
   * 750 give -1 + 2 × 750 / 1000 = 0.5. Math.max(1, ...) keeps a zero bar max from dividing by
   * zero.
   */
  public float progressToValue(SeekBar bar, int progress) {
    float min = getMin();
    return min + (getMax() - min) * progress / Math.max(1, bar.getMax());
  }

  /** The major tick marks zero when the range holds it. */
  public void configureTicks() {
    // Only a TickedSeekBar can draw ticks. With min -2 and max 6 the zero tick sits at 2 / 8 =
    // 0.25, and a range that does not straddle zero passes null, which drops the major tick.
    if (seekBar instanceof TickedSeekBar) {
      float min = getMin();
      float range = getMax() - min;
      ((TickedSeekBar) seekBar).setMajorTickFractions(min < 0.0f && getMax() > 0.0f ? new float[] { -min / range } : null);
    }
  }

  @Override
  public RelativeLayout createView() {
    rowView = new RelativeLayout(fragment.getActivity());
    rowView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    rowView.setGravity(Gravity.CENTER_VERTICAL);

    label = new TextView(fragment.getActivity());
    label.setText(title + ":");
    label.setClickable(true);
    label.setOnClickListener(fragment);
    label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    label.setId(R.id.ge_tv);
    fragment.configureSliderLabel(label, sliderIndex);

    // The bar's max is set before its listener so that the initial range setup reaches no
    // callback.
    seekBar = new TickedSeekBar(fragment.getActivity(), null);
    seekBar.setMax(getResolution());
    seekBar.setOnSeekBarChangeListener(this);
    fragment.configureTickedSeekBar(seekBar, 0);

    valueInput = fragment.createSliderValueInput();
    // A generated id is needed because the seek bar's LEFT_OF rule below refers to the field by
    // id.
    valueInput.setId(View.generateViewId());
    valueInput.setOnEditorActionListener(new SliderInputActionListener(this, 0));
    valueInput.setOnFocusChangeListener(new SliderInputFocusListener(this, 0));

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    label.setLayoutParams(params);
    params = fragment.editorValueInputLayoutParams();
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    valueInput.setLayoutParams(params);
    // The bar stretches between the label on the left and the fixed-size value field on the right.
    params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.LEFT_OF, valueInput.getId());
    params.addRule(RelativeLayout.RIGHT_OF, label.getId());
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    params.setMargins(fragment.dp(2.0f), params.topMargin, fragment.dp(1.0f), params.bottomMargin);
    seekBar.setLayoutParams(params);

    rowView.addView(label);
    rowView.addView(seekBar);
    rowView.addView(valueInput);
    return rowView;
  }

  @Override
  public void refreshView() {
    // A null cellType shows the row for every gene; otherwise the row appears only when the
    // selected gene has that type.
    boolean visible = cellType == null || cellType == fragment.editedGenes[fragment.selectedGeneIndex].type;
    if (rowView != null) {
      rowView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    // Hidden rows and rows whose view is not built yet stop here, so their controls keep old
    // values until they are next shown.
    if (!visible || seekBar == null) {
      return;
    }
    seekBar.setMax(getResolution());
    fragment.configureTickedSeekBar(seekBar, 0);
    configureTicks();
    float min = getMin();
    // The stored value is clamped only for drawing: an out-of-range parameter puts the thumb at
    // the nearest end and stays unchanged in the gene.
    float value = Math.max(min, Math.min(getMax(), fragment.editedGenes[fragment.selectedGeneIndex].floatParams[laneIndex]));
    // setProgress reports fromUser as false, so onProgressChanged ignores this move and nothing is
    // written back.
    fragment.setSeekbarProgressFromFractionSilently(seekBar, (value - min) / (getMax() - min));
    // Passing false leaves a field the user is typing in untouched.
    refreshValueText(false);
  }

  /**
   * force overwrites even a focused field. The value is always shown with three decimals.
   */
  public final void refreshValueText(boolean force) {
    if (valueInput == null || (!force && valueInput.hasFocus())) {
      return;
    }
    valueInput.setText(fragment.formatSliderNumber(fragment.editedGenes[fragment.selectedGeneIndex].floatParams[laneIndex], 3));
  }

  /** Stores a typed value, clamped to the row's range; unparsable text shows the stored value again. */
  public final void applyValueInput(EditText input) {
    try {
      float min = getMin();
      // parseEditorFloat accepts ',' or '.' decimals and throws NumberFormatException on bad text,
      // which skips the store below.
      float value = (float) fragment.clamp(fragment.parseEditorFloat(input.getText().toString()), min, getMax());
      fragment.editedGenes[fragment.selectedGeneIndex].floatParams[laneIndex] = value;
      // The thumb follows the clamped typed value silently, so no second write comes from
      // onProgressChanged.
      fragment.setSeekbarProgressFromFractionSilently(seekBar, (value - min) / (getMax() - min));
      fragment.refreshPreviewAndModeSpinnerColors();
    } catch (NumberFormatException e) {
      // The stored value is shown again below.
    }
    // The field is always rewritten from the gene, so text such as "1,5" reads back as "1.500" and
    // rejected text reverts.
    refreshValueText(true);
  }

  @Override
  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    // Progress set by refreshView or by the silent helper arrives with fromUser false or during a
    // refresh, and must not be stored.
    if (!fromUser || fragment.refreshingControls) {
      return;
    }
    // Progress lies within 0..max, so this value is inside the row's range without clamping.
    float value = progressToValue(bar, progress);
    fragment.editedGenes[fragment.selectedGeneIndex].floatParams[laneIndex] = value;
    refreshValueText(false);
    fragment.refreshPreviewAndModeSpinnerColors();
    // The activity's text_time view serves as a live readout while dragging. It may be absent, so
    // null is checked.
    TextView timeText = fragment.getActivity().findViewById(R.id.text_time);
    if (timeText != null) {
      timeText.setText(String.format(title + ": %1$,.2f", value));
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar bar) {}

  @Override
  public void onStopTrackingTouch(SeekBar bar) {
    // The readout is cleared when the finger lifts, leaving no stale value on screen.
    TextView timeText = fragment.getActivity().findViewById(R.id.text_time);
    if (timeText != null) {
      timeText.setText("");
    }
  }
}
