/*
 * Builds and refreshes a genome editor row for stemocyte genes. The row has a clickable title, an
 * enable checkbox, a bias value input, a "more" button, and a slider flanked by two mode spinners.
 * createView builds the layout once, and refreshView must run after it to sync every control from
 * the selected gene, hiding the row for other cell types. Slider drags write gene.bias directly by
 * mapping progress 0..sliderResolution onto -1..1. The checkbox, input, button and spinners report
 * through small listener objects, each built with this panel and a number.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

public final class StemRandomizePanel extends LaneRow implements SeekBar.OnSeekBarChangeListener {
    public final GenomeEditorFragment editor;
    public final LaneSliderRow triggerPanel;
    public CheckBox enabledCheckBox;
    public TickedSeekBar sliderBar;
    public EditText valueInput;
    public Button moreButton;
    public Spinner modeSpinnerA;
    public Spinner modeSpinnerB;
    /**
     * These hold the mode indices and gene index last applied by refreshView, and stay -1 until
     * the first refresh.
     */
    public int cachedModeA = -1;
    public int cachedModeB = -1;
    public int cachedGeneIndex = -1;
    public String[] modeLabels;

    /**
     * After the super call, this.tip is set to the generic slider-title tip string. triggerPanel
     * is built as its own LaneSliderRow, with 12 where this row passes -1.
     */
    public StemRandomizePanel(GenomeEditorFragment fragment) {
        super(fragment.getString(R.string.stem_randomize), fragment.getString(R.string.tip_stem_randomize), -1, CellType.STEMOCYTE, -1);
        this.editor = fragment;
        this.tip = fragment.getActivity().getString(R.string.tip_title_slider);
        // These labels are rebuilt in refreshView when they change.
        this.modeLabels = fragment.buildModeLabels(false);
        this.triggerPanel = new LaneSliderRow(fragment, fragment.getString(R.string.stem_random_trigger), fragment.getString(R.string.tip_stem_random_trigger), 12, CellType.STEMOCYTE, -1);
    }

    /**
     * A vertical wrapper stacks three parts: a divider, a header row, and a slider row. The header
     * holds the label, checkbox, a zero-width weighted spacer, the 70 dp input and the more
     * button, and the spacer pushes the input and button to the right edge. The slider row has an
     * 82 dp spinner on each side of a weighted seek bar.
     */
    @Override
    public final RelativeLayout createView() {
        GenomeEditorFragment fragment = this.editor;
        this.rowView = new RelativeLayout(fragment.getActivity());
        this.rowView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        this.rowView.setPadding(0, fragment.dp(5.0f), 0, fragment.dp(5.0f));
        LinearLayout wrap = new LinearLayout(fragment.getActivity());
        wrap.setId(View.generateViewId());
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        wrap.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        View divider = new View(fragment.getActivity());
        divider.setBackgroundColor(fragment.getResources().getColor(R.color.border));
        // Math.max keeps the divider at least one pixel tall if dp(1) comes out as 0.
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(-1, Math.max(1, fragment.dp(1.0f)));
        dividerLp.setMargins(0, 0, 0, fragment.dp(4.0f));
        wrap.addView(divider, dividerLp);
        LinearLayout head = new LinearLayout(fragment.getActivity());
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        this.label = new TextView(fragment.getActivity());
        this.label.setId(View.generateViewId());
        this.label.setText(this.title + ":");
        this.label.setClickable(true);
        this.label.setOnClickListener(this.editor);
        // The underline marks the label as clickable. The editor handles its clicks.
        this.label.setPaintFlags(this.label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.enabledCheckBox = new CheckBox(fragment.getActivity());
        this.enabledCheckBox.setId(View.generateViewId());
        this.enabledCheckBox.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 1));
        this.moreButton = new Button(fragment.getActivity());
        this.moreButton.setId(View.generateViewId());
        this.moreButton.setText(fragment.getString(R.string.button_more));
        this.moreButton.setMinWidth(0);
        this.moreButton.setOnClickListener(new DialogButtonClickListener(this, 4));
        this.sliderBar = new TickedSeekBar(fragment.getActivity(), null);
        // The max, tick setup and origin tick are applied here and again in every refreshView, so
        // a changed sliderResolution takes effect on the next refresh.
        this.sliderBar.setMax(fragment.sliderResolution);
        this.sliderBar.setOnSeekBarChangeListener(this);
        fragment.configureTickedSeekBar(this.sliderBar, 0);
        fragment.setCenteredOriginMajorTick(this.sliderBar);
        this.valueInput = fragment.createSliderValueInput();
        this.valueInput.setId(View.generateViewId());
        this.valueInput.setOnEditorActionListener(new SliderInputActionListener(this, 3));
        this.valueInput.setOnFocusChangeListener(new SliderInputFocusListener(this, 3));
        this.modeSpinnerA = new Spinner(fragment.getActivity());
        this.modeSpinnerA.setAdapter(fragment.createModeSpinnerAdapter(this.modeLabels));
        fragment.bindSpinnerUserInput(this.modeSpinnerA);
        this.modeSpinnerB = new Spinner(fragment.getActivity());
        this.modeSpinnerB.setAdapter(fragment.createModeSpinnerAdapter(this.modeLabels));
        fragment.bindSpinnerUserInput(this.modeSpinnerB);
        // Both spinners share one listener instance, so its handler can tell which Spinner fired
        // from the AdapterView argument it receives.
        AdapterView.OnItemSelectedListener spinnerChangeListener = new SpinnerChangeListener(this, 3);
        this.modeSpinnerA.setOnItemSelectedListener(spinnerChangeListener);
        this.modeSpinnerB.setOnItemSelectedListener(spinnerChangeListener);
        head.addView(this.label, new LinearLayout.LayoutParams(-2, -2));
        head.addView(this.enabledCheckBox, new LinearLayout.LayoutParams(-2, -2));
        head.addView(new View(fragment.getActivity()), new LinearLayout.LayoutParams(0, 1, 1.0f));
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(fragment.dp(70.0f), -2);
        inputLp.setMargins(fragment.dp(4.0f), 0, fragment.dp(4.0f), 0);
        head.addView(this.valueInput, inputLp);
        head.addView(this.moreButton, new LinearLayout.LayoutParams(-2, -2));
        wrap.addView(head, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout sliderRow = new LinearLayout(fragment.getActivity());
        sliderRow.setOrientation(LinearLayout.HORIZONTAL);
        sliderRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(fragment.dp(82.0f), -2);
        sliderRow.addView(this.modeSpinnerA, spinnerLp);
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        seekLp.setMargins(fragment.dp(6.0f), 0, fragment.dp(6.0f), 0);
        sliderRow.addView(this.sliderBar, seekLp);
        sliderRow.addView(this.modeSpinnerB, new LinearLayout.LayoutParams(fragment.dp(82.0f), -2));
        wrap.addView(sliderRow, new LinearLayout.LayoutParams(-1, -2));
        this.rowView.addView(wrap);
        return this.rowView;
    }

    @Override
    public final void refreshView() {
        GenomeEditorFragment fragment = this.editor;
        Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
        boolean visible = gene.type == CellType.STEMOCYTE;
        this.rowView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Hidden rows return early, so their controls keep their last state until a stemocyte gene
        // is selected again.
        if (!visible) {
            return;
        }
        String[] labels = fragment.buildModeLabels(false);
        // Adapters are refilled when the labels differ: a mode added or removed, or a mode's cell
        // type shown in its label changed.
        if (!java.util.Arrays.equals(this.modeLabels, labels)) {
            this.modeLabels = labels;
            fragment.updateOrSetModeSpinnerAdapter(this.modeSpinnerA, false, labels);
            fragment.updateOrSetModeSpinnerAdapter(this.modeSpinnerB, false, this.modeLabels);
        }
        // When randomizeOn is off, every control except the label is disabled and dimmed to 45%
        // alpha; the label stays fully opaque in both states.
        this.enabledCheckBox.setChecked(gene.randomizeOn);
        boolean enabled = gene.randomizeOn;
        this.sliderBar.setEnabled(enabled);
        this.valueInput.setEnabled(enabled);
        this.moreButton.setEnabled(enabled);
        this.modeSpinnerA.setEnabled(enabled);
        this.modeSpinnerB.setEnabled(enabled);
        this.label.setAlpha(1.0f);
        this.sliderBar.setAlpha(enabled ? 1.0f : 0.45f);
        this.valueInput.setAlpha(enabled ? 1.0f : 0.45f);
        this.moreButton.setAlpha(enabled ? 1.0f : 0.45f);
        this.modeSpinnerA.setAlpha(enabled ? 1.0f : 0.45f);
        this.modeSpinnerB.setAlpha(enabled ? 1.0f : 0.45f);

        // Stored mode indices are clamped into the current label list. For example, with 4 labels,
        // intParams[0] = 7 selects index 3 and -2 selects index 0.
        int modeA = Math.max(0, Math.min(gene.intParams[0], this.modeLabels.length - 1));
        int modeB = Math.max(0, Math.min(gene.intParams[1], this.modeLabels.length - 1));
        this.cachedGeneIndex = fragment.selectedGeneIndex;
        this.cachedModeA = modeA;
        this.cachedModeB = modeB;
        fragment.setSpinnerSelectionFromModel(this.modeSpinnerA, modeA, true);
        fragment.setSpinnerSelectionFromModel(this.modeSpinnerB, modeB, true);
        this.sliderBar.setMax(fragment.sliderResolution);
        fragment.configureTickedSeekBar(this.sliderBar, 0);
        fragment.setCenteredOriginMajorTick(this.sliderBar);
        // Bias in [-1, 1] is mapped onto the slider range [0, sliderResolution]
        int progress = Math.round(((gene.bias + 1.0f) * 0.5f) * fragment.sliderResolution);
        // Example: bias 0.5 with sliderResolution 100 gives (1.5 * 0.5) * 100 = 75. The clamp pins
        // out-of-range bias values at 0 or the maximum.
        this.sliderBar.setProgress(Math.max(0, Math.min(fragment.sliderResolution, progress)));
        updateValueText(false);
    }

    /**
     * Unless force is true, the field is left alone while it has focus, so text being typed is not
     * overwritten. The method returns early if createView has not built the input yet.
     */
    public final void updateValueText(boolean force) {
        if (this.valueInput == null) {
            return;
        }
        if (!force && this.valueInput.hasFocus()) {
            return;
        }
        GenomeEditorFragment fragment = this.editor;
        float value = fragment.editedGenes[fragment.selectedGeneIndex].bias;
        this.valueInput.setText(fragment.formatSliderNumber(value, 3));
    }

    /**
     * Only user drags change the model, and not while the fragment's refreshingControls flag is
     * set; programmatic setProgress calls pass fromUser false. Progress maps back to bias: with
     * resolution 100, progress 25 gives 0.25 * 2 - 1 = -0.5. Math.max avoids dividing by a zero
     * resolution.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            GenomeEditorFragment fragment = this.editor;
            if (!fragment.refreshingControls) {
                Gene gene = fragment.editedGenes[fragment.selectedGeneIndex];
                int max = Math.max(1, fragment.sliderResolution);
                gene.bias = (((float) progress / max) * 2.0f) - 1.0f;
                updateValueText(false);
                fragment.refreshPreviewAndModeSpinnerColors();
            }
        }
    }

    /**
     * Touch start and stop need no handling, because every update happens in onProgressChanged.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
