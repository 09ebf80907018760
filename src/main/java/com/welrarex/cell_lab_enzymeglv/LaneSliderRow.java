/*
 * Builds and maintains one genome-editor row for a float lane of the currently selected gene: a
 * label, a TickedSeekBar, a numeric input and, when a signal-related cell type is allowed, a More
 * button. createView must run before refreshView, since refreshView uses slider without a null
 * check. refreshView shows the row only for its cell type and copies segments[laneIndex].posY into
 * the slider. onProgressChanged writes user drags back into posY and updates the text and time
 * readout. Each call reads editedGenes[selectedGeneIndex] afresh, so after a gene switch
 * refreshView alone updates the row.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

public final class LaneSliderRow extends LaneRow implements SeekBar.OnSeekBarChangeListener {
  public final GenomeEditorFragment editorFragment;
  public TickedSeekBar slider = null;
  public final int sliderIndex;
  public EditText valueInput;
  public TextView firstDetailLabel;
  public TextView secondDetailLabel;
  public TextView thirdDetailLabel;
  public TextView fourthDetailLabel;
  public SeekBar firstDetailSeekBar;
  public SeekBar secondDetailSeekBar;
  public SeekBar thirdDetailSeekBar;
  public SeekBar fourthDetailSeekBar;
  public final float geneMin;
  public final float geneRange;
  /**
   * Set only for MYOCYTE at lane 4; such a row stays disabled and dimmed.
   */
  public final boolean locked;

  // Signal-related cell types get a "More" button on the row.
  public final boolean hasMoreButton;
  public Button moreButton = null;

  public LaneSliderRow(GenomeEditorFragment editorFragment, String title, String tip, int laneIndex, CellType cellType, int sliderIndex) {
    // The -1 goes to LaneRow; the tip passed in is then replaced by the shared slider tip string.
    super(title, tip, laneIndex, cellType, -1);
    this.editorFragment = editorFragment;
    this.sliderIndex = sliderIndex;
    locked = cellType == CellType.MYOCYTE && laneIndex == 4;
    this.tip = editorFragment.getActivity().getString(R.string.tip_title_slider);
    this.geneMin = Gene.floatMins[laneIndex];
    this.geneRange = Gene.floatMaxs[laneIndex] - geneMin;
    // Decided once from the fragment's allowed cell types, so a row built before those change
    // keeps its choice.
    hasMoreButton = editorFragment.allowedCellTypes.contains(CellType.NEUROCYTE) ||
        editorFragment.allowedCellTypes.contains(CellType.STEREOCYTE) ||
        editorFragment.allowedCellTypes.contains(CellType.SENSEOCYTE) ||
        editorFragment.allowedCellTypes.contains(CellType.SCOPOCYTE);
  }

  @Override
  public final RelativeLayout createView() {
    rowView = new RelativeLayout(editorFragment.getActivity());
    rowView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    rowView.setGravity(Gravity.CENTER_VERTICAL);

    label = new TextView(editorFragment.getActivity());
    label.setText(title + ":");
    label.setClickable(true);
    label.setOnClickListener(editorFragment);
    label.setPaintFlags(label.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
    label.setId(R.id.ge_tv);
    editorFragment.configureSliderLabel(label, sliderIndex);

    slider = new TickedSeekBar(editorFragment.getActivity(), null);
    // Uses the fragment's sliderResolution as the step count; refreshView reapplies it in case it
    // changed.
    slider.setMax(editorFragment.sliderResolution);
    slider.setOnSeekBarChangeListener(this);
    editorFragment.configureTickedSeekBar(slider, 0);


    valueInput = editorFragment.createSliderValueInput();
    // A generated id lets the slider be placed LEFT_OF this input.
    valueInput.setId(View.generateViewId());
    valueInput.setOnEditorActionListener(new SliderInputActionListener(this,2));
    valueInput.setOnFocusChangeListener(new SliderInputFocusListener(this,2));

    if (hasMoreButton) {
      moreButton = new Button(editorFragment.getActivity());
      moreButton.setText(editorFragment.getActivity().getString(R.string.button_more));
      moreButton.setId(R.id.ge_b);
      moreButton.setOnClickListener(new DialogButtonClickListener(this, 0));
    }

    // Layout: label at the left edge, More button at the right, the input just left of the button
    // or at the right edge, and the slider stretched between label and input.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
      LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    label.setLayoutParams(params);

    if (hasMoreButton) {
      params = new RelativeLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.CENTER_VERTICAL);
      moreButton.setLayoutParams(params);
    }

    params = editorFragment.editorValueInputLayoutParams();
    if (hasMoreButton) {
      params.addRule(RelativeLayout.LEFT_OF, moreButton.getId());
    } else {
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    valueInput.setLayoutParams(params);

    params = new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.LEFT_OF, valueInput.getId());
    params.addRule(RelativeLayout.RIGHT_OF, label.getId());
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    params.setMargins(
        editorFragment.dp(2.0f), params.topMargin, editorFragment.dp(1.0f), params.bottomMargin);
    slider.setLayoutParams(params);

    rowView.addView(label);
    rowView.addView(slider);
    rowView.addView(valueInput);
    if (hasMoreButton) {
      rowView.addView(moreButton);
    }

    if (hasMoreButton) {
      // A zero minimum width lets the button shrink to its text.
      moreButton.setMinWidth(0);
    }
    // A locked row is disabled and dimmed once here; refreshView keeps slider and input disabled
    // through the same flag.
    if (locked) {
      slider.setEnabled(false);
      slider.setAlpha(0.45f);
      valueInput.setEnabled(false);
      valueInput.setAlpha(0.45f);
      label.setAlpha(0.65f);
      if (moreButton != null) {
        moreButton.setEnabled(false);
        moreButton.setAlpha(0.45f);
      }
    }

    return rowView;
  }

  @Override
  public final void refreshView() {
    // A row with no cell type shows for every gene. Otherwise it is hidden, and left unrefreshed,
    // unless the selected gene has this type.
    boolean selectedCellType = this.cellType == null || this.cellType == editorFragment.editedGenes[editorFragment.selectedGeneIndex].type;
    if (rowView != null) {
      rowView.setVisibility(selectedCellType ? View.VISIBLE : View.GONE);
    }
    if (!selectedCellType) {
      return;
    }
    int lane = laneIndex;
    if (label != null) {
      editorFragment.configureSliderLabel(label, sliderIndex);
    }

    float value = editorFragment.editedGenes[editorFragment.selectedGeneIndex].segments[lane].posY;
    // Enabled only for an unlocked row whose segment has subtypeCode 0.
    slider.setEnabled(!locked
        && editorFragment.editedGenes[editorFragment.selectedGeneIndex].segments[lane].subtypeCode == 0);

    // Stemocyte lanes 5 and 6 are fixed while the gene flag is set.
    boolean stemocyte = (cellType == CellType.STEMOCYTE && (laneIndex == 5 || laneIndex == 6)) &&
        editorFragment.editedGenes[editorFragment.selectedGeneIndex].randomizeOn;
    // Overrides the line above: a fixed stemocyte lane is disabled whatever its subtype.
    if (stemocyte) {
      slider.setEnabled(false);
    }
    if (valueInput != null) {
      // The input follows the slider's final enabled state.
      valueInput.setEnabled(slider.isEnabled());
    }
    if (moreButton != null) {
      moreButton.setEnabled(!stemocyte && !locked);
      moreButton.setAlpha(stemocyte ? 0.45f : 1.0f);
    }
    if (label != null) {
      // Stemocyte dimming at 0.55 takes precedence over the locked 0.65.
      label.setAlpha(stemocyte ? 0.55f : (locked ? 0.65f : 1.0f));
    }

    slider.setMax(editorFragment.sliderResolution);
    editorFragment.configureTickedSeekBar(slider, 0);
    editorFragment.setSignalOriginMajorTick(slider, laneIndex);

    // posY is scaled by 8 before encoding; lanes whose minimum is zero encode (posY + 1) × 4,
    // which lies in [0, 8]. onProgressChanged decodes with the same flag.
    if (Gene.floatMins[lane] == 0.0f) {
      // For example, posY -1, 0 and 1 become 0, 4 and 8 before encoding.
      slider.setProgress(editorFragment.encodeSignalSeekbarProgress((value + 1.0f) * 4.0f, true));
    } else {
      // Here posY is scaled by 8 alone, so posY 0.5 becomes 4.
      slider.setProgress(editorFragment.encodeSignalSeekbarProgress(value * 8.0f, false));
    }
    refreshValueText(false);
  }

   public final void refreshValueText(boolean forceUpdate) {
     if (valueInput == null) {
       return;
     }
    // A focused input is left alone unless forced, so a value being typed is not overwritten.
    if (!forceUpdate && valueInput.hasFocus()) {
      return;
    }
    int lane = laneIndex;
    float laneMin = Gene.floatMins[lane];
    float laneRange = Gene.floatMaxs[lane] - laneMin;
    // Maps posY from [-1, 1] onto [laneMin, laneMax]: with min 0, max 10 and posY 0.5, v = 0 +
    // 0.75 × 10 = 7.5.
    float v = laneMin + (0.5f + (editorFragment.editedGenes[editorFragment.selectedGeneIndex].segments[lane].posY * 0.5f)) * laneRange;
    valueInput.setText(editorFragment.formatSliderNumber(v, 3));
  }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
     // Only user drags write back; the setProgress calls in refreshView arrive here with fromUser
     // false and change nothing.
     if (fromUser) {
       int lane = laneIndex;
       if (Gene.floatMins[lane] == 0.0f) {
         // Inverts the zero-minimum encoding: decoded 6 gives 6 × 2 / 8 − 1 = 0.5.
         editorFragment.editedGenes[editorFragment.selectedGeneIndex].segments[lane].posY =
             (editorFragment.decodeSignalSeekbarProgress(progress, true) * 2.0f / 8.0f) - 1.0f;
       } else {
         // Inverts the other encoding: decoded 4 gives posY 0.5.
         editorFragment.editedGenes[editorFragment.selectedGeneIndex].segments[lane].posY = (editorFragment.decodeSignalSeekbarProgress(progress, false) / 8.0f);
       }
       // posY is written first, so the text, the preview colors and the readout below all use the
       // new value.
       refreshValueText(false);
       editorFragment.refreshPreviewAndModeSpinnerColors();
       TextView timeText = editorFragment.getActivity().findViewById(R.id.text_time);
       if (timeText != null) {
         float min = Gene.floatMins[lane];
         float range = Gene.floatMaxs[lane] - min;
         // Shows the lane value with digit grouping and two decimals while dragging, for example
         // 1,234.50; onStopTrackingTouch clears it.
         timeText.setText(String.format(title + ": %1$,.2f", min + (0.5f + (editorFragment.editedGenes[editorFragment.selectedGeneIndex].segments[lane].posY * 0.5f)) * range));
       }
     }
  }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {}

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
     TextView textView = editorFragment.getActivity().findViewById(R.id.text_time);
     if (textView != null) {
       // Clear the value readout shown while dragging.
       textView.setText("");
     }
  }
}
