/*
 * Hosts the genome editor: a list of modes (one Gene each), a selected mode, the controls that
 * edit it, and a GL preview of the organism. onCreate restores or creates editedGenes;
 * onCreateView builds the spinners, the preview and, through buildRows, every fixed slider,
 * checkbox and LaneRow. refreshControlsFromSelectedGene then copies the selected gene into all
 * controls with refreshingControls set, so their listeners skip the echo. User edits write
 * straight into editedGenes[selectedGeneIndex] and call refreshPreviewAndModeSpinnerColors, which
 * queues a copy of the genome to the preview thread. The same class also handles adding and
 * removing modes, saving and loading files, the colour picker and the gangliocyte lane dialog.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The lab's genome page. editedGenes holds one Gene per mode; selectedGeneIndex is the mode whose
 * controls are shown. The rows edit the selected gene and every edit is pushed to the preview.
 */
public class GenomeEditorFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CellSelection {
  /**
   * The label width is shared by the slider labels and by the colour and child-mode rows, so the
   * controls in every row start at the same x.
   */
  private static final float GENE_SLIDER_LABEL_WIDTH_DP = 96.0F;
  private static final float GENE_SLIDER_VALUE_WIDTH_DP = 52.0F;
  private static final float GENE_SLIDER_VALUE_HEIGHT_DP = 32.0F;
  private static final float GENE_SLIDER_ROW_COMFORT_PADDING_DP = 8.0F;
  private static final float GENE_SLIDER_ROW_VERTICAL_PADDING_DP = 2.0F;
  /** The preview runs the organism for this many seconds unless the time bar is moved. */
  private static final float DEFAULT_PREVIEW_TIME = 3.0F;
  /**
   * The time bar spans 0..PREVIEW_TIME_MAX seconds. The default 3 s gives progress round(3 / 20 ×
   * 1000) = 150.
   */
  private static final float PREVIEW_TIME_MAX = 20.0F;

  // Fixed slider indices: one per gene field edited by the fragment's own sliders.
  static final int SLIDER_SPLIT_MASS = 0;
  static final int SLIDER_SPLIT_RATIO = 1;
  static final int SLIDER_SPLIT_ANGLE = 2;
  static final int SLIDER_CHILD_A_ANGLE = 3;
  static final int SLIDER_CHILD_B_ANGLE = 4;
  /**
   * Not a gene field: the preview time bar comes from the layout in onCreateView, and buildRows
   * keeps only this key when it clears fixedSliders.
   */
  static final int SLIDER_PREVIEW_TIME = 5;

  /**
   * Static, so one bake per process serves every fragment instance. Both arrays are indexed by
   * CellType ordinal, the frames array then by frame.
   */
  public static Bitmap[] bakedCellTypeIcons;
  public static Bitmap[][] bakedCellTypeIconFrames;

  /**
   * Index = mode number. Child mode references such as countA and countB point into this array, so
   * adding or removing modes must keep them valid.
   */
  public Gene[] editedGenes;
  public int selectedGeneIndex = 0;
  public ArrayList<CellType> allowedCellTypes = new ArrayList<CellType>();
  /**
   * True only while refreshControlsFromSelectedGene runs. Every control listener returns early
   * while it is set.
   */
  public boolean refreshingControls = false;
  /**
   * A spinner is added just before a programmatic setSelection and removed by the first selection
   * callback that checks it. A mark therefore swallows exactly one callback.
   */
  public final Set<Spinner> programmaticSpinnerSelections = new HashSet<Spinner>();
  /**
   * Step count of every seek bar built here. The signal, constraint and amount encoders scale to
   * it.
   */
  public int sliderResolution = 1000;
  /**
   * Read from the hydra_snap_values preference. It turns on angle snapping, snapping in the
   * gangliocyte dialog and the visible ticks.
   */
  public boolean snapAngles = true;
  public boolean showSplitIndicators = false;
  public GenomePreviewView genomePreviewView;
  public View rootView;
  public CellTypeSpinnerAdapter cellTypeDropdownAdapter;
  /**
   * Set when a bake task is queued, so repeated requests before the static arrays are filled do
   * not queue duplicates.
   */
  public boolean cellTypeIconBakeQueued = false;
  public boolean cellTypeAnimationBakeQueued = false;
  public AdipocyteBlacklistRow adipocyteBlacklistButtonRow;
  public AlertDialog activeColorPickerDialog;
  public String activeColorPickerTitle;
  public ColorState activeColorPickerTarget;
  /**
   * Tells the picker's dismiss handling that the dismissal comes from a configuration change or a
   * reopen, not from the user closing it.
   */
  public boolean reopeningColorPickerForConfiguration = false;
  public PopupWindow activeModePickerPopup;
  public ScrollView activeModePickerScrollView;
  public String currentGenomeFileName;
  /**
   * "__all__" means no folder is chosen in the load browser. New species are filed into a folder
   * only when it holds something else.
   */
  public String loadSelectedFolder = "__all__";
  /**
   * Set when a help dialog opens while tutorial 1 is the active tutorial.
   */
  public boolean redHelpTutorialPending = false;

  /** Time shown by the preview, in seconds of simulation. */
  float previewTime = DEFAULT_PREVIEW_TIME;
  /**
   * Scroll offset of the mode picker, saved when it is dismissed and restored when it is reopened
   * with reopen true.
   */
  int lastModePickerScrollY = 0;
  /** A colour picker to reopen after a configuration change: its title and target (-1 the cell colour, else the red float param). */
  String pendingColorPickerTitle;
  int pendingColorPickerTarget = -1;
  /**
   * Every LaneRow in display order. Each is refreshed in that order, and onClick searches it to
   * find which row's label was tapped.
   */
  final ArrayList<LaneRow> rows = new ArrayList<LaneRow>();
  /**
   * The six gangliocyte output rows, kept apart so they can be refreshed without refreshing every
   * row.
   */
  final ArrayList<GangliocyteOutputRow> gangliocyteLaneRows = new ArrayList<GangliocyteOutputRow>();
  /**
   * Keyed by the SLIDER_* constants. onProgressChanged finds the key of a moved bar by searching
   * this map.
   */
  final HashMap<Integer, SeekBar> fixedSliders = new HashMap<Integer, SeekBar>();
  final HashMap<Integer, EditText> fixedSliderInputs = new HashMap<Integer, EditText>();
  /**
   * Position in cellTypeSpinner equals index in this list, which follows allowedCellTypes.
   */
  final ArrayList<CellTypeEntry> cellTypeEntries = new ArrayList<CellTypeEntry>();
  Spinner modeSpinner;
  Spinner cellTypeSpinner;
  Spinner childASpinner;
  Spinner childBSpinner;
  CheckBox makeAdhesinCheckBox;
  CheckBox childAKeepAdhesinCheckBox;
  CheckBox childBKeepAdhesinCheckBox;
  CheckBox initialModeCheckBox;
  CheckBox splitIndicatorsCheckBox;
  Button colorButton;
  LinearLayout rowsContainer;

  public GenomeEditorFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores the editor after a configuration change or process restart.
    if (savedInstanceState != null) {
      Parcelable[] saved = savedInstanceState.getParcelableArray("editedGenes");
      // An empty saved array is ignored and replaced by a fresh genome below.
      if (saved != null && saved.length > 0) {
        editedGenes = new Gene[saved.length];
        for (int i = 0; i < saved.length; i++) {
          // Each entry was written as a Gene by onSaveInstanceState, so the cast holds.
          editedGenes[i] = (Gene) saved[i];
        }
      }
      selectedGeneIndex = savedInstanceState.getInt("selectedGeneIndex", 0);
      currentGenomeFileName = savedInstanceState.getString("currentGenomeFileName");
      loadSelectedFolder = savedInstanceState.getString("loadSelectedFolder", "__all__");
      previewTime = savedInstanceState.getFloat("previewTime", DEFAULT_PREVIEW_TIME);
      showSplitIndicators = savedInstanceState.getBoolean("showSplitIndicators", false);
      pendingColorPickerTitle = savedInstanceState.getString("colorPickerTitle");
      pendingColorPickerTarget = savedInstanceState.getInt("colorPickerTarget", -1);
      ArrayList<String> allowedNames = savedInstanceState.getStringArrayList("allowedCellTypes");
      if (allowedNames != null) {
        allowedCellTypes = new ArrayList<CellType>();
        for (String name : allowedNames) {
          allowedCellTypes.add(CellType.valueOf(name));
        }
      }
    }
    // A first launch, or saved state without genes, starts from a single default mode marked as
    // the initial mode.
    if (editedGenes == null) {
      editedGenes = new Gene[] { newDefaultGene() };
      editedGenes[0].initialMode = true;
    }
    // By default every cell type is offered except those whose names start with RESERVED_.
    if (allowedCellTypes == null || allowedCellTypes.isEmpty()) {
      allowedCellTypes = new ArrayList<CellType>();
      for (CellType type : CellType.VALUES) {
        if (!type.name().startsWith("RESERVED_")) {
          allowedCellTypes.add(type);
        }
      }
    }
    // Keeps a saved selection inside the gene array. For example, index 5 with three modes becomes
    // 2.
    selectedGeneIndex = Math.max(0, Math.min(selectedGeneIndex, editedGenes.length - 1));
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // The snap preference is read once per create, so a change applies the next time the fragment
    // is created.
    snapAngles = prefs.getBoolean("hydra_snap_values", true);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Genes are saved as parcelables. Cell types are saved by name rather than ordinal.
    outState.putParcelableArray("editedGenes", editedGenes);
    outState.putInt("selectedGeneIndex", selectedGeneIndex);
    outState.putString("currentGenomeFileName", currentGenomeFileName);
    outState.putString("loadSelectedFolder", loadSelectedFolder);
    outState.putFloat("previewTime", previewTime);
    outState.putBoolean("showSplitIndicators", showSplitIndicators);
    ArrayList<String> names = new ArrayList<String>();
    for (CellType type : allowedCellTypes) {
      names.add(type.name());
    }
    outState.putStringArrayList("allowedCellTypes", names);
    // An open colour picker is reopened by the new fragment after the configuration change.
    if (activeColorPickerDialog != null && activeColorPickerTarget != null) {
      outState.putString("colorPickerTitle", activeColorPickerTitle);
      // -1 marks the main cell colour (a ThemeProfile). Otherwise the red parameter index is
      // stored, and onCreateView rebuilds the target from it and the next two indices.
      outState.putInt("colorPickerTarget", activeColorPickerTarget instanceof GeneVectorBinding ? ((GeneVectorBinding) activeColorPickerTarget).xIndex : -1);
    }
  }

  /** A fresh mode: the colour and split settings a new genome starts with. */
  static Gene newDefaultGene() {
    // position holds the mode's colour as 0..1 channels, which styleColorSwatch and
    // colorizeModeText read.
    Gene gene = new Gene();
    gene.position[0] = 0.6156863F;
    gene.position[1] = 0.9254902F;
    gene.position[2] = 0.96862745F;
    gene.radius = 0.2538F;
    // ratio and rate are the values the split ratio and split mass sliders show.
    gene.ratio = 0.5F;
    gene.rate = 1.0F;
    gene.makesAdhesin = true;
    gene.childAKeepsAdhesin = true;
    gene.childBKeepsAdhesin = true;
    gene.flagP = true;
    // Parameter 6 starts at its table minimum and parameter 7 at 30.
    gene.floatParams[6] = Gene.paramMins[6];
    gene.floatParams[7] = 30.0F;
    return gene;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Activity activity = getActivity();
    // Inflated without attaching; the fragment framework adds the returned view to the container.
    rootView = inflater.inflate(R.layout.genome_editor, container, false);
    rowsContainer = (LinearLayout) rootView.findViewById(R.id.genome_editor_rows);

    FrameLayout previewHolder = (FrameLayout) rootView.findViewById(R.id.genome_preview_holder);
    genomePreviewView = new GenomePreviewView(activity);
    // Lets the preview renderer report a picked cell back through selectGeneFromPreview.
    genomePreviewView.renderer.selection = this;
    previewHolder.addView(genomePreviewView, new FrameLayout.LayoutParams(-1, -1));

    modeSpinner = (Spinner) rootView.findViewById(R.id.spinner_cells);
    // The interactive list adds the two add-mode entries after the modes.
    modeSpinner.setAdapter(createModeSpinnerAdapter(buildModeLabels(true), true));
    // The key R.id.spinner_cells is the one selectModeFromCustomPicker requires before it changes
    // the selected mode.
    modeSpinner.setOnTouchListener(new ModePickerTouchListener(this, modeSpinner, R.id.spinner_cells));
    modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Skips the echo of refreshes and of model-driven selections;
        // isProgrammaticSpinnerSelection also clears the mark.
        if (refreshingControls || isProgrammaticSpinnerSelection(parent)) return;
        // Positions past the modes (the add entries) map to -1 and fail isModeIndex below.
        int modeIndex = modeIndexFromSpinnerPosition(position, true);
        // Selecting the already shown mode triggers no refresh.
        if (isModeIndex(modeIndex) && modeIndex != selectedGeneIndex) {
          selectedGeneIndex = modeIndex;
          // false keeps the mode lists as they are; true reselects the cell type spinner to the
          // new gene's type.
          refreshControlsFromSelectedGene(false, true);
          refreshPreviewAndModeSpinnerColors();
          onModeChosenForTutorial(modeIndex);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });

    cellTypeSpinner = (Spinner) rootView.findViewById(R.id.genome_editor_cell_type);
    buildCellTypeEntries();
    cellTypeDropdownAdapter = new CellTypeSpinnerAdapter(this, activity, cellTypeEntries);
    cellTypeSpinner.setAdapter(cellTypeDropdownAdapter);
    bindSpinnerUserInput(cellTypeSpinner);
    cellTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (refreshingControls || isProgrammaticSpinnerSelection(parent)) return;
        // Ignores positions outside the current entry list.
        if (position < 0 || position >= cellTypeEntries.size()) return;
        Gene gene = editedGenes[selectedGeneIndex];
        CellType type = cellTypeEntries.get(position).cellType;
        if (gene.type != type) {
          gene.type = type;
          // The mode lists name each mode's cell type.
          refreshControlsFromSelectedGene(true, false);
          refreshPreviewAndModeSpinnerColors();
          // Reports the cell-type change to the tutorial helper.
          CellLabUtils.runAfterHalfSecond(getActivity(), 1, 2);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });

    rootView.findViewById(R.id.genome_editor_save).setOnClickListener(new GenomeEditorClickListener(this, 0));
    rootView.findViewById(R.id.genome_editor_load).setOnClickListener(new GenomeEditorClickListener(this, 1));
    rootView.findViewById(R.id.genome_preview_reset).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The reset runs on the preview's render thread via queueEvent, not on the UI thread.
        genomePreviewView.queueEvent(new PreviewResetTask(GenomeEditorFragment.this, 1, true));
      }
    });
    splitIndicatorsCheckBox = (CheckBox) rootView.findViewById(R.id.genome_preview_split_indicators);
    splitIndicatorsCheckBox.setChecked(showSplitIndicators);
    splitIndicatorsCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
        showSplitIndicators = checked;
        // The update carries the currently selected mode along with the new flag.
        genomePreviewView.queueEvent(new LaneDisplayUpdate(GenomeEditorFragment.this, selectedGeneIndex, showSplitIndicators));
      }
    });
    // The overlay (highlight rings and split markers) is shown while the box is checked.
    ((CheckBox) rootView.findViewById(R.id.genome_preview_overlay)).setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
        // The task receives the inverse of the box, so an unchecked box passes true.
        genomePreviewView.queueEvent(new PreviewResetTask(GenomeEditorFragment.this, 0, !checked));
        genomePreviewView.requestRender();
      }
    });
    SeekBar timeBar = (SeekBar) rootView.findViewById(R.id.genome_preview_time);
    timeBar.setMax(sliderResolution);
    // Converts seconds to progress. For example, 3 s gives 3 / 20 × 1000 = 150.
    timeBar.setProgress(Math.round(previewTime / PREVIEW_TIME_MAX * sliderResolution));
    timeBar.setOnSeekBarChangeListener(this);
    // Registered so that onProgressChanged identifies this bar as the preview time slider.
    fixedSliders.put(SLIDER_PREVIEW_TIME, timeBar);

    // The rows must exist before the first refresh fills them, and the preview is fed only after
    // the controls match the gene.
    buildRows();
    refreshControlsFromSelectedGene(true, true);
    refreshPreviewAndModeSpinnerColors();
    requestCellTypeIconBake();
    if (pendingColorPickerTitle != null) {
      // Rebuilds the picker target saved before the configuration change: -1 is the main colour,
      // otherwise three consecutive float parameters starting at the saved index.
      ColorState target = pendingColorPickerTarget < 0 ? new ThemeProfile(this, 0)
          : selectedFloatParamColorTarget(pendingColorPickerTarget, pendingColorPickerTarget + 1, pendingColorPickerTarget + 2);
      // Posted, so the dialog opens after the new view is attached. The flag marks the reopen for
      // the picker's dismiss handling.
      reopeningColorPickerForConfiguration = true;
      rootView.post(new DialogTaskRunnable(this, pendingColorPickerTitle, target, 1));
      // Cleared so that a later view creation does not reopen the picker again.
      pendingColorPickerTitle = null;
    }
    WindowStyleHelper.styleView(rootView, false);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (genomePreviewView != null) {
      genomePreviewView.onResume();
    }
    if (rootView != null) {
      // The comfort-spacing preference may have changed while the fragment was paused, so the row
      // padding is applied again.
      refreshSliderRowSpacing();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (genomePreviewView != null) {
      genomePreviewView.onPause();
    }
  }

  @Override
  public void onDestroyView() {
    // The mode picker popup belongs to the view being destroyed, so it is closed and its
    // references are dropped.
    if (activeModePickerPopup != null) {
      activeModePickerPopup.dismiss();
      activeModePickerPopup = null;
    }
    activeModePickerScrollView = null;
    if (activeColorPickerDialog != null) {
      // The dismiss listener must not forget the picker while the activity is being recreated.
      reopeningColorPickerForConfiguration = getActivity() != null && getActivity().isChangingConfigurations();
      activeColorPickerDialog.dismiss();
    }
    super.onDestroyView();
  }

  final void buildCellTypeEntries() {
    cellTypeEntries.clear();
    String[] names = getResources().getStringArray(R.array.cell_type_names);
    for (CellType type : allowedCellTypes) {
      CellTypeEntry entry = new CellTypeEntry();
      entry.cellType = type;
      // Labels come from cell_type_names by ordinal. A type beyond the array's length shows its
      // enum name.
      entry.label = type.ordinal() < names.length ? names[type.ordinal()] : type.name();
      entry.sectionHeader = null;
      cellTypeEntries.add(entry);
    }
  }

  private String[] signalChannelLabels() {
    // S1..S16: the prefix resource followed by the 1-based channel number.
    String[] labels = new String[16];
    for (int i = 0; i < 16; i++) {
      labels[i] = getString(R.string.signal_substance_prefix) + (i + 1);
    }
    return labels;
  }

  private String[] senseTypeLabels() {
    return new String[] {
      getString(R.string.smell_cell), getString(R.string.smell_food), getString(R.string.smell_type_coated_food),
      getString(R.string.smell_light), getString(R.string.smell_velocity), getString(R.string.smell_wall)
    };
  }

  /** Secrocyte parameter 4 as shown: 7 substances, then +S1..+S16, then -S1..-S16. */
  private String[] secretionLabels() {
    String[] labels = new String[39];
    labels[0] = getString(R.string.secrete_food_smell);
    labels[1] = getString(R.string.secrete_cyanide);
    labels[2] = getString(R.string.secrete_type_lipase);
    labels[3] = getString(R.string.secrete_protease);
    labels[4] = getString(R.string.secrete_coated_food);
    labels[5] = getString(R.string.secrete_light);
    labels[6] = getString(R.string.secrete_wall);
    for (int i = 0; i < 16; i++) {
      // For example, i = 0 fills labels[7] = "+S1" and labels[23] = "-S1", and i = 15 fills 22 and
      // 38, so 7 + 32 = 39 entries in all.
      labels[7 + i] = "+" + getString(R.string.signal_substance_prefix) + (i + 1);
      labels[23 + i] = "-" + getString(R.string.signal_substance_prefix) + (i + 1);
    }
    return labels;
  }

  /** Signal inputs 0..20 as the signal dialog lists them: S1..S16, mass, age, nitro reserve, connected, random. */
  String[] signalInputLabels() {
    String[] labels = new String[21];
    for (int i = 0; i < 16; i++) {
      labels[i] = getString(R.string.signal_substance_prefix) + (i + 1);
    }
    labels[16] = getString(R.string.val_dep_mass);
    labels[17] = getString(R.string.val_dep_age);
    labels[18] = getString(R.string.val_dep_nitro_reserve);
    labels[19] = getString(R.string.val_dep_connected);
    labels[20] = getString(R.string.val_dep_random);
    for (int i = 16; i < 21; i++) {
      // The five value resources are parsed as HTML, so the spinners show their text without
      // markup and with entities decoded.
      labels[i] = Html.fromHtml(labels[i]).toString();
    }
    return labels;
  }

  private void addRow(LaneRow row) {
    rows.add(row);
    // The view is created when the row is added, so the rows list and the container's child order
    // stay the same.
    rowsContainer.addView(row.createView());
  }

  /**
   * One sensor's five rows share one cell type and read the given parameter indices. The colour
   * swatch uses red, red + 1 and red + 2.
   */
  private void addSensorRows(CellType type, int modeParam, int channelParam, int amountParam, int red, int tolerance) {
    addRow(new ParamSpinnerRow(this, getString(R.string.ge_smell_type), getString(R.string.tip_ge_smell_type), modeParam, type, senseTypeLabels()));
    addRow(new ParamSpinnerRow(this, getString(R.string.ge_output_channel), getString(R.string.tip_ge_output_channel), channelParam, type, signalChannelLabels()));
    addRow(new GenomeEditorItem(this, getString(R.string.ge_output_amount), getString(R.string.tip_ge_output_amount), amountParam, type, 0));
    addRow(new ColorSwatchRow(this, getString(R.string.ge_target_color), type, red, red + 1, red + 2));
    addRow(new GenomeEditorItem(this, getString(R.string.ge_color_tolerance), getString(R.string.tip_ge_color_tolerance), tolerance, type, 0));
  }

  /**
   * Builds the mode settings shown for every cell type and then the rows of each cell type. Every
   * row's view is created here, before the first refresh.
   */
  final void buildRows() {
    // A rebuild starts from empty lists and an empty container, so no stale row remains refreshed
    // or clickable.
    rows.clear();
    gangliocyteLaneRows.clear();
    // Keeps only the preview time bar, which lives in the inflated layout rather than in
    // rowsContainer.
    fixedSliders.keySet().retainAll(java.util.Collections.singleton(SLIDER_PREVIEW_TIME));
    fixedSliderInputs.clear();
    rowsContainer.removeAllViews();
    Activity activity = getActivity();

    // Mode settings.
    colorButton = new Button(activity);
    colorButton.setMinHeight(0);
    colorButton.setText("");
    // The main colour picker edits the mode's colour through a ThemeProfile target.
    colorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorPickerDialog(getString(R.string.ge_cell_color), new ThemeProfile(GenomeEditorFragment.this, 0));
      }
    });
    LinearLayout colorRow = new LinearLayout(activity);
    colorRow.setOrientation(LinearLayout.HORIZONTAL);
    colorRow.setGravity(Gravity.CENTER_VERTICAL);
    colorRow.addView(createHelpLabel(getString(R.string.ge_cell_color), getString(R.string.tip_ge_cell_color)), new LinearLayout.LayoutParams(dp(GENE_SLIDER_LABEL_WIDTH_DP), -2));
    // Zero width with weight 1 lets the colour button take the rest of the row after the
    // fixed-width label.
    colorRow.addView(colorButton, new LinearLayout.LayoutParams(0, dp(38.0F), 1.0F));
    rowsContainer.addView(colorRow);

    // The five gene sliders are registered under SLIDER_SPLIT_MASS..SLIDER_CHILD_B_ANGLE, the
    // range the refresh loop walks.
    addFixedSlider(SLIDER_SPLIT_MASS, getString(R.string.ge_split_mass), getString(R.string.tip_ge_split_mass));
    addFixedSlider(SLIDER_SPLIT_RATIO, getString(R.string.ge_split_ratio), getString(R.string.tip_ge_split_ratio));
    addFixedSlider(SLIDER_SPLIT_ANGLE, getString(R.string.ge_split_angle), getString(R.string.tip_ge_split_angle));
    addFixedSlider(SLIDER_CHILD_A_ANGLE, getString(R.string.ge_child_a_angle), getString(R.string.tip_ge_child_angle));
    addFixedSlider(SLIDER_CHILD_B_ANGLE, getString(R.string.ge_child_b_angle), getString(R.string.tip_ge_child_angle));

    // Child mode lists are non-interactive, so their positions are exactly mode indices with no
    // add entries.
    childASpinner = addChildModeSpinner(getString(R.string.ge_child_a_mode));
    childBSpinner = addChildModeSpinner(getString(R.string.ge_child_b_mode));
    makeAdhesinCheckBox = addGeneCheckBox(getString(R.string.ge_make_adhesin), getString(R.string.tip_ge_make_adhesin));
    childAKeepAdhesinCheckBox = addGeneCheckBox(getString(R.string.ge_child_a_keep_adhesin), getString(R.string.tip_ge_keep_adhesin));
    childBKeepAdhesinCheckBox = addGeneCheckBox(getString(R.string.ge_child_b_keep_adhesin), getString(R.string.tip_ge_keep_adhesin));
    initialModeCheckBox = addGeneCheckBox(getString(R.string.ge_initial_mode), getString(R.string.tip_ge_initial_mode));

    addRow(new TripleSpinnerRow(this, getString(R.string.ge_mode_switch), getString(R.string.tip_ge_mode_switch), null));

    // Cell type rows.
    addRow(new BorderSeparatorRow(this, CellType.FLAGELLOCYTE));
    addRow(new LaneSliderRow(this, getString(R.string.ge_swim_force), getString(R.string.tip_ge_lane), 0, CellType.FLAGELLOCYTE, 0));
    addRow(new BorderSeparatorRow(this, CellType.BUOYOCYTE));
    addRow(new LaneSliderRow(this, getString(R.string.ge_buoyancy), getString(R.string.tip_ge_lane), 1, CellType.BUOYOCYTE, 1));
    addRow(new BorderSeparatorRow(this, CellType.MYOCYTE));
    addRow(new LaneSliderRow(this, getString(R.string.muscle_contract), getString(R.string.tip_ge_lane), 3, CellType.MYOCYTE, 3));
    addRow(new LaneSliderRow(this, getString(R.string.muscle_bend), getString(R.string.tip_ge_lane), 2, CellType.MYOCYTE, 2));
    addRow(new LaneSliderRow(this, getString(R.string.muscle_swell), getString(R.string.tip_ge_lane), 5, CellType.MYOCYTE, 5));
    addRow(new LaneSliderRow(this, getString(R.string.muscle_lift), getString(R.string.tip_ge_lane), 4, CellType.MYOCYTE, 4));
    addRow(new BorderSeparatorRow(this, CellType.STEMOCYTE));
    addRow(new StemRandomizePanel(this));
    addRow(new LaneSliderRow(this, getString(R.string.ge_stem_value_a), getString(R.string.tip_ge_lane), 5, CellType.STEMOCYTE, 5));
    addRow(new LaneSliderRow(this, getString(R.string.ge_stem_value_b), getString(R.string.tip_ge_lane), 6, CellType.STEMOCYTE, 6));
    addRow(new BorderSeparatorRow(this, CellType.AXON));
    addRow(new LaneSliderRow(this, getString(R.string.ge_axon_value), getString(R.string.tip_ge_lane), 13, CellType.AXON, 13));
    addRow(new BorderSeparatorRow(this, CellType.SECROCYTE));
    addRow(new ParamSpinnerRow(this, getString(R.string.genome_editor_secretion), getString(R.string.tip_ge_secretion), 4, CellType.SECROCYTE, secretionLabels()));
    addRow(new LaneSliderRow(this, getString(R.string.ge_output_amount), getString(R.string.tip_ge_lane), 0, CellType.SECROCYTE, 0));
    addRow(new BorderSeparatorRow(this, CellType.NEUROCYTE));
    addRow(new ParamSpinnerRow(this, getString(R.string.ge_output_channel), getString(R.string.tip_ge_output_channel), 2, CellType.NEUROCYTE, signalChannelLabels()));
    addRow(new LaneSliderRow(this, getString(R.string.ge_output_amount), getString(R.string.tip_ge_lane), 5, CellType.NEUROCYTE, 5));
    addRow(new BorderSeparatorRow(this, CellType.SENSEOCYTE));
    addSensorRows(CellType.SENSEOCYTE, 3, 2, 0, 1, 4);
    addRow(new BorderSeparatorRow(this, CellType.STEREOCYTE));
    addSensorRows(CellType.STEREOCYTE, 3, 2, 0, 1, 4);
    addRow(new BorderSeparatorRow(this, CellType.SCOPOCYTE));
    addSensorRows(CellType.SCOPOCYTE, 3, 2, 0, 1, 4);
    // The scopocyte repeats the sensor rows with other parameter indices. For example, the second
    // set reads mode 4, channel 5, amount 8, colour 9..11 and tolerance 12.
    addSensorRows(CellType.SCOPOCYTE, 4, 5, 8, 9, 12);
    addSensorRows(CellType.SCOPOCYTE, 6, 7, 13, 14, 17);
    addRow(new BorderSeparatorRow(this, CellType.CILIOCYTE));
    addRow(new CheckBoxGeneRow(this, CellType.CILIOCYTE));
    addRow(new ColorSwatchRow(this, getString(R.string.ge_hair_target_color), CellType.CILIOCYTE, 18, 19, 20));
    addRow(new BorderSeparatorRow(this, CellType.GANGLIOCYTE));
    // Six lanes, each with an output spinner row and a lane row. The output rows are also
    // collected for refreshGangliocyteLaneRows.
    for (int lane = 0; lane < 6; lane++) {
      GangliocyteOutputRow outputRow = new GangliocyteOutputRow(this, lane);
      gangliocyteLaneRows.add(outputRow);
      addRow(outputRow);
      addRow(new GangliocyteLaneRow(this, lane));
    }
    addRow(new BorderSeparatorRow(this, CellType.ADIPOCYTE));
    adipocyteBlacklistButtonRow = new AdipocyteBlacklistRow(this);
    addRow(adipocyteBlacklistButtonRow);
    // Padding is applied after every row exists, so each seek bar row is reached.
    refreshSliderRowSpacing();
  }

  private TextView createHelpLabel(final String title, final String tip) {
    TextView label = new TextView(getActivity());
    label.setText(title + ":");
    label.setClickable(true);
    label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    // The tag carries title and tip for onClick. LaneRow labels have no such tag and are found
    // through the rows list instead.
    label.setTag(R.id.ge_tv, new String[] { title, tip });
    label.setOnClickListener(this);
    return label;
  }

  private void addFixedSlider(int sliderIndex, String title, String tip) {
    RelativeLayout row = new RelativeLayout(getActivity());
    row.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = createHelpLabel(title, tip);
    // Generated ids are needed because the bar's RIGHT_OF and LEFT_OF rules refer to the label and
    // the field by id.
    label.setId(View.generateViewId());
    configureSliderLabel(label, sliderIndex);
    TickedSeekBar bar = new TickedSeekBar(getActivity(), null);
    bar.setId(View.generateViewId());
    bar.setMax(sliderResolution);
    bar.setOnSeekBarChangeListener(this);
    configureTickedSeekBar(bar, 0);
    EditText input = createSliderValueInput();
    input.setId(View.generateViewId());
    input.setOnEditorActionListener(new SliderEditorActionListener(this, sliderIndex, input, 1));
    input.setOnFocusChangeListener(new SliderFocusListener(this, sliderIndex, 1));

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    row.addView(label, params);
    params = editorValueInputLayoutParams();
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    row.addView(input, params);
    params = new RelativeLayout.LayoutParams(-1, -2);
    params.addRule(RelativeLayout.RIGHT_OF, label.getId());
    params.addRule(RelativeLayout.LEFT_OF, input.getId());
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    params.setMargins(dp(2.0F), 0, dp(1.0F), 0);
    row.addView(bar, params);
    rowsContainer.addView(row, new LinearLayout.LayoutParams(-1, -2));
    // Registered for the refresh loop, for the reverse lookup in onProgressChanged and for the
    // text updates by slider index.
    fixedSliders.put(sliderIndex, bar);
    fixedSliderInputs.put(sliderIndex, input);
  }

  private Spinner addChildModeSpinner(String title) {
    LinearLayout row = new LinearLayout(getActivity());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(createHelpLabel(title, getString(R.string.tip_ge_child_mode)), new LinearLayout.LayoutParams(dp(GENE_SLIDER_LABEL_WIDTH_DP), -2));
    final Spinner spinner = new Spinner(getActivity());
    spinner.setAdapter(createModeSpinnerAdapter(buildModeLabels(false)));
    bindSpinnerUserInput(spinner);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (refreshingControls || isProgrammaticSpinnerSelection(parent)) return;
        Gene gene = editedGenes[selectedGeneIndex];
        // childASpinner is assigned only after this method returns, which is before any selection
        // callback can arrive.
        if (spinner == childASpinner) {
          // The position is the child's mode index, since the list has no add entries.
          gene.countA = position;
        } else {
          gene.countB = position;
        }
        refreshPreviewAndModeSpinnerColors();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    row.addView(spinner, new LinearLayout.LayoutParams(dp(96.0F), -2));
    rowsContainer.addView(row, new LinearLayout.LayoutParams(-1, -2));
    return spinner;
  }

  private CheckBox addGeneCheckBox(String title, String tip) {
    LinearLayout row = new LinearLayout(getActivity());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    final CheckBox box = new CheckBox(getActivity());
    row.addView(box, new LinearLayout.LayoutParams(-2, -2));
    row.addView(createHelpLabel(title, tip), new LinearLayout.LayoutParams(-2, -2));
    box.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
        // Only refreshingControls filters echoes here, since setChecked is called only inside
        // refreshControlsFromSelectedGene.
        if (refreshingControls) return;
        Gene gene = editedGenes[selectedGeneIndex];
        // The boxes are told apart by identity against the fields assigned when buildRows stores
        // each returned box.
        if (box == makeAdhesinCheckBox) {
          gene.makesAdhesin = checked;
        } else if (box == childAKeepAdhesinCheckBox) {
          gene.childAKeepsAdhesin = checked;
        } else if (box == childBKeepAdhesinCheckBox) {
          gene.childBKeepsAdhesin = checked;
        } else if (box == initialModeCheckBox) {
          gene.initialMode = checked;
        }
        refreshPreviewAndModeSpinnerColors();
      }
    });
    rowsContainer.addView(row, new LinearLayout.LayoutParams(-1, -2));
    return box;
  }

  /**
   * Reloads every control from the selected gene. refreshingControls is set meanwhile so that the
   * listeners ignore the echo of their own setters. updateModeLists rebuilds the mode lists (after
   * modes were added, removed or recoloured); updateCellType reselects the cell type entry.
   */
  public void refreshControlsFromSelectedGene(boolean updateModeLists, boolean updateCellType) {
    // Before onCreateView, or after the view is gone, there are no controls to fill.
    if (rootView == null) return;
    if (selectedGeneIndex < 0 || selectedGeneIndex >= editedGenes.length) {
      // Keeps the index valid after the gene array shrank, for example after loading a shorter
      // genome.
      selectedGeneIndex = Math.max(0, Math.min(selectedGeneIndex, editedGenes.length - 1));
    }
    refreshingControls = true;
    try {
      Gene gene = editedGenes[selectedGeneIndex];
      // The interactive list holds the modes plus two add entries, so a different count means
      // modes were added or removed.
      if (updateModeLists || modeSpinner.getCount() != editedGenes.length + 2) {
        updateOrSetModeSpinnerAdapter(modeSpinner, true, buildModeLabels(true));
        updateOrSetModeSpinnerAdapter(childASpinner, false, buildModeLabels(false));
        updateOrSetModeSpinnerAdapter(childBSpinner, false, buildModeLabels(false));
      }
      setSpinnerSelectionFromModel(modeSpinner, spinnerPositionFromModeIndex(selectedGeneIndex, true), true);
      int typePosition = -1;
      for (int i = 0; i < cellTypeEntries.size(); i++) {
        // The scan finds the type's entry in the list. A type that is not in the list leaves -1,
        // and the spinner keeps its position.
        if (cellTypeEntries.get(i).cellType == gene.type) typePosition = i;
      }
      if (updateCellType && typePosition >= 0) {
        setSpinnerSelectionFromModel(cellTypeSpinner, typePosition, true);
      }
      // Child references go through SaveBundles.clampIndex with the mode count.
      // setSpinnerSelectionFromModel also ignores positions outside the list.
      setSpinnerSelectionFromModel(childASpinner, SaveBundles.clampIndex(gene.countA, editedGenes.length), true);
      setSpinnerSelectionFromModel(childBSpinner, SaveBundles.clampIndex(gene.countB, editedGenes.length), true);
      makeAdhesinCheckBox.setChecked(gene.makesAdhesin);
      childAKeepAdhesinCheckBox.setChecked(gene.childAKeepsAdhesin);
      childBKeepAdhesinCheckBox.setChecked(gene.childBKeepsAdhesin);
      initialModeCheckBox.setChecked(gene.initialMode);
      styleColorSwatch(colorButton, gene.position[0], gene.position[1], gene.position[2]);
      // Walks the five gene sliders only; the preview time bar is not reset by a mode change.
      for (int sliderIndex = SLIDER_SPLIT_MASS; sliderIndex <= SLIDER_CHILD_B_ANGLE; sliderIndex++) {
        SeekBar bar = fixedSliders.get(sliderIndex);
        bar.setMax(sliderResolution);
        configureTickedSeekBar(bar, 0);
        // The progress change reaches onProgressChanged while refreshingControls is set, so
        // nothing is written back.
        setSeekbarProgressFromFractionSilently(bar, (float) fixedSliderFraction(sliderIndex));
        updateFixedSliderValueInput(sliderIndex, false);
      }
      // LaneRows refresh after the fixed controls, each deciding its own visibility from the
      // selected gene.
      for (LaneRow row : rows) {
        row.refreshView();
      }
    } finally {
      // finally clears the flag even if a refresh throws, so the listeners are not left muted.
      refreshingControls = false;
    }
  }

  /** Queues the edited genome to the preview and recolours the mode spinner. */
  public void refreshPreviewAndModeSpinnerColors() {
    if (genomePreviewView != null) {
      // The preview thread gets a copy, so later UI edits cannot change the genome it is drawing.
      genomePreviewView.queueEvent(new GenomePreviewUpdate(this, SaveBundles.copyGenes(editedGenes), selectedGeneIndex, previewTime));
    }
    if (modeSpinner != null) {
      // The closed spinner's visible text is recoloured at once; notifyDataSetChanged redraws the
      // list entries.
      View selected = modeSpinner.getSelectedView();
      if (selected instanceof TextView) {
        colorizeModeText((TextView) selected, selectedGeneIndex);
      }
      if (modeSpinner.getAdapter() instanceof BaseAdapter) {
        ((BaseAdapter) modeSpinner.getAdapter()).notifyDataSetChanged();
      }
    }
    // The colour button follows the selected mode, for example after a colour edit or a mode
    // switch.
    if (colorButton != null && editedGenes != null) {
      Gene gene = editedGenes[selectedGeneIndex];
      styleColorSwatch(colorButton, gene.position[0], gene.position[1], gene.position[2]);
    }
  }

  public void refreshGangliocyteLaneRows() {
    for (GangliocyteOutputRow row : gangliocyteLaneRows) {
      row.refreshView();
    }
  }

  /** The comfort toggle changes the row padding; the rows are padded again from the preference. */
  public void refreshSliderRowSpacing() {
    if (rowsContainer == null) return;
    refreshSliderRowSpacing(rowsContainer, sliderRowVerticalPadding());
  }

  /** Walks the rows and pads the RelativeLayout row around every seek bar it finds. */
  private void refreshSliderRowSpacing(View view, int verticalPadding) {
    // Only bars inside a RelativeLayout row are padded: the fixed sliders and slider rows. Dialog
    // bars wrapped in a LinearLayout are skipped.
    if (view instanceof SeekBar && view.getParent() instanceof RelativeLayout) {
      RelativeLayout row = (RelativeLayout) view.getParent();
      row.setPadding(row.getPaddingLeft(), verticalPadding, row.getPaddingRight(), verticalPadding);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        refreshSliderRowSpacing(group.getChildAt(i), verticalPadding);
      }
    }
  }

  private int sliderRowVerticalPadding() {
    Activity activity = getActivity();
    boolean comfort = activity != null && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("hydra_comfort_slider_spacing", false);
    // Comfort spacing pads each row by 8 dp top and bottom instead of 2 dp.
    return dp(comfort ? GENE_SLIDER_ROW_COMFORT_PADDING_DP : GENE_SLIDER_ROW_VERTICAL_PADDING_DP);
  }

  @Override
  public void selectGeneFromPreview(final int geneIndex) {
    // Called on the preview's GL thread.
    Activity activity = getActivity();
    if (activity == null) return;
    // Views may be touched only on the UI thread, so the selection is posted there.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The view may have been destroyed, or the mode removed, before this runs.
        if (rootView == null || !isModeIndex(geneIndex)) return;
        selectedGeneIndex = geneIndex;
        refreshControlsFromSelectedGene(false, true);
        refreshPreviewAndModeSpinnerColors();
      }
    });
  }

  // ---- Fixed sliders: the mode settings that the fragment edits itself. ----

  /** The slider fraction 0..1 for the selected gene's value of a fixed slider. */
  final double fixedSliderFraction(int sliderIndex) {
    // Maps the clamped shown value to 0..1. For example, a split mass of 2.5 gives (2.5 - 0.1) /
    // (10 - 0.1) ≈ 0.242.
    return (clamp(fixedSliderValue(sliderIndex), fixedSliderMin(sliderIndex), fixedSliderMax(sliderIndex)) - fixedSliderMin(sliderIndex))
        / (fixedSliderMax(sliderIndex) - fixedSliderMin(sliderIndex));
  }

  final double fixedSliderMin(int sliderIndex) {
    switch (sliderIndex) {
      case SLIDER_SPLIT_MASS:
      case SLIDER_SPLIT_RATIO:
        // Split mass and split ratio never go below 0.1.
        return 0.1;
      default:
        return 0.0;
    }
  }

  final double fixedSliderMax(int sliderIndex) {
    switch (sliderIndex) {
      case SLIDER_SPLIT_MASS:
        return 10.0;
      case SLIDER_SPLIT_RATIO:
        return 0.9;
      case SLIDER_PREVIEW_TIME:
        return PREVIEW_TIME_MAX;
      default:
        // The three angle sliders run over 0..360 degrees.
        return 360.0;
    }
  }

  /** The value shown for a fixed slider: angles in degrees, the others as stored. */
  final double fixedSliderValue(int sliderIndex) {
    Gene gene = editedGenes[selectedGeneIndex];
    switch (sliderIndex) {
      case SLIDER_SPLIT_MASS:
        return gene.rate;
      case SLIDER_SPLIT_RATIO:
        return gene.ratio;
      case SLIDER_SPLIT_ANGLE:
        // Angles are stored in radians and shown in degrees. The split angle reads angleA, child A
        // angleB and child B angleC.
        return Math.toDegrees(gene.angleA);
      case SLIDER_CHILD_A_ANGLE:
        return Math.toDegrees(gene.angleB);
      case SLIDER_CHILD_B_ANGLE:
        return Math.toDegrees(gene.angleC);
      default:
        // The preview time slider shows the fragment's previewTime rather than a gene value.
        return previewTime;
    }
  }

  /** Stores a displayed value, clamped to the slider's range, into the selected gene. */
  final void setFixedSliderValue(int sliderIndex, double value) {
    // Clamped before storing. For example, a split ratio of 0.95 is stored as 0.9.
    value = clamp(value, fixedSliderMin(sliderIndex), fixedSliderMax(sliderIndex));
    Gene gene = editedGenes[selectedGeneIndex];
    switch (sliderIndex) {
      case SLIDER_SPLIT_MASS:
        gene.rate = (float) value;
        break;
      case SLIDER_SPLIT_RATIO:
        gene.ratio = (float) value;
        break;
      case SLIDER_SPLIT_ANGLE:
        // Stored wrapped. A full-right 360 degrees becomes 2π and wraps to 0, so the next refresh
        // draws the thumb at the left end.
        gene.angleA = (float) wrapAngle(Math.toRadians(value));
        break;
      case SLIDER_CHILD_A_ANGLE:
        gene.angleB = (float) wrapAngle(Math.toRadians(value));
        break;
      case SLIDER_CHILD_B_ANGLE:
        gene.angleC = (float) wrapAngle(Math.toRadians(value));
        break;
      default:
        previewTime = (float) value;
        break;
    }
  }

  /** Angles are kept in [0, 2π), as Gene.readFrom wraps them. */
  private static double wrapAngle(double radians) {
    // For example, -π/2 gives floor(-0.25) = -1, so the result is -π/2 + 2π = 3π/2.
    return radians - Math.floor(radians / (Math.PI * 2.0)) * Math.PI * 2.0;
  }

  private int fixedSliderIndexOf(SeekBar bar) {
    // Reverse lookup over at most six entries. Bars not in the map give -1 and are ignored.
    for (java.util.Map.Entry<Integer, SeekBar> entry : fixedSliders.entrySet()) {
      if (entry.getValue() == bar) return entry.getKey();
    }
    return -1;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Silent progress set by the refresh or the snap below comes with fromUser false or during a
    // refresh.
    if (!fromUser || refreshingControls) return;
    int sliderIndex = fixedSliderIndexOf(seekBar);
    if (sliderIndex < 0) return;
    // Math.max(1, ...) guards a zero bar max.
    float fraction = (float) progress / Math.max(1, seekBar.getMax());
    if (snapAngles && sliderIndex >= SLIDER_SPLIT_ANGLE && sliderIndex <= SLIDER_CHILD_B_ANGLE) {
      // Angles snap to 24 even steps (15 degrees) while snapping is on.
      fraction = snapFloatToGrid(fraction, 0.0F, 1.0F);
      // The thumb jumps to the snapped step without raising another user callback.
      setSeekbarProgressFromFractionSilently(seekBar, fraction);
    }
    double min = fixedSliderMin(sliderIndex);
    // The slider's range turns the fraction into a value, which setFixedSliderValue clamps and
    // stores.
    setFixedSliderValue(sliderIndex, min + (fixedSliderMax(sliderIndex) - min) * fraction);
    updateFixedSliderValueInput(sliderIndex, false);
    if (sliderIndex == SLIDER_PREVIEW_TIME) {
      // The genome is unchanged, so only the playback time is sent, not a new copy of the genes.
      genomePreviewView.queueEvent(new PlaybackUpdate(this, selectedGeneIndex, previewTime, showSplitIndicators));
    } else {
      refreshPreviewAndModeSpinnerColors();
    }
    TextView timeText = (TextView) getActivity().findViewById(R.id.text_time);
    if (timeText != null) {
      // The readout shows the stored value, so a snapped or wrapped angle appears as it was kept.
      timeText.setText(fixedSliderTitle(sliderIndex) + ": " + formatSliderNumber(fixedSliderValue(sliderIndex), 2));
    }
  }

  private String fixedSliderTitle(int sliderIndex) {
    switch (sliderIndex) {
      case SLIDER_SPLIT_MASS:
        return getString(R.string.ge_split_mass);
      case SLIDER_SPLIT_RATIO:
        return getString(R.string.ge_split_ratio);
      case SLIDER_SPLIT_ANGLE:
        return getString(R.string.ge_split_angle);
      case SLIDER_CHILD_A_ANGLE:
        return getString(R.string.ge_child_a_angle);
      case SLIDER_CHILD_B_ANGLE:
        return getString(R.string.ge_child_b_angle);
      default:
        return getString(R.string.ge_preview_time);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    Activity activity = getActivity();
    TextView timeText = activity == null ? null : (TextView) activity.findViewById(R.id.text_time);
    // The preview time readout stays on screen after release; the other readouts are cleared.
    if (timeText != null && fixedSliderIndexOf(seekBar) != SLIDER_PREVIEW_TIME) {
      timeText.setText("");
    }
  }

  /** Applies the typed value of a fixed slider; unparsable text is replaced by the stored value. */
  public void applyFixedSliderValueInput(int sliderIndex, EditText input) {
    try {
      // Throws NumberFormatException on bad text, which jumps to the catch and restores the field.
      double value = parseEditorDouble(input.getText().toString());
      setFixedSliderValue(sliderIndex, value);
      SeekBar bar = fixedSliders.get(sliderIndex);
      if (bar != null) {
        // The bar is set from the stored value, not the typed one, so clamping and wrapping show.
        // For example, typing 370 for an angle stores 0.
        setSeekbarProgressFromFractionSilently(bar, (float) ((fixedSliderValue(sliderIndex) - fixedSliderMin(sliderIndex))
            / (fixedSliderMax(sliderIndex) - fixedSliderMin(sliderIndex))));
      }
      // Forced, because the field still has focus while its own text is being normalised.
      updateFixedSliderValueInput(sliderIndex, true);
      if (sliderIndex == SLIDER_PREVIEW_TIME) {
        genomePreviewView.queueEvent(new PlaybackUpdate(this, selectedGeneIndex, previewTime, showSplitIndicators));
      } else {
        refreshPreviewAndModeSpinnerColors();
      }
    } catch (NumberFormatException e) {
      // Rejected text is replaced by the stored value.
      updateFixedSliderValueInput(sliderIndex, true);
    }
  }

  public void updateFixedSliderValueInput(int sliderIndex, boolean force) {
    EditText input = fixedSliderInputs.get(sliderIndex);
    if (input == null) return;
    if (!force && input.hasFocus()) return;
    // Split ratio shows three decimals; the other fixed sliders show two.
    input.setText(formatSliderNumber(fixedSliderValue(sliderIndex), sliderIndex == SLIDER_SPLIT_RATIO ? 3 : 2));
  }

  // ---- Widget helpers (as in EnvironmentEditorFragment). ----

  public int dp(float dp) {
    float density = getResources().getDisplayMetrics().density;
    // Adding 0.5 before truncating rounds to the nearest pixel. For example, 96 dp at density 1.5
    // gives 144 px.
    return (int) (dp * density + 0.5F);
  }

  public void hideKeyboardForView(View view) {
    Activity activity = getActivity();
    if (activity == null || view == null) return;
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Either the IME Done action or an Enter key release. Key down is ignored, so one press applies
   * once.
   */
  public boolean isDoneEditorAction(int actionId, KeyEvent event) {
    return (actionId == EditorInfo.IME_ACTION_DONE) ||
        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP));
  }

  public EditText createSliderValueInput() {
    EditText input = new EditText(getActivity());
    input.setSingleLine(true);
    input.setSelectAllOnFocus(true);
    input.setTextSize(12.0F);
    input.setPadding(dp(4.0F), 0, dp(4.0F), 0);
    // A signed decimal keyboard, so negative and fractional values can be typed.
    input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // Saved state is off, so a restored view does not put back stale text over the value the
    // refresh writes.
    input.setSaveEnabled(false);
    return input;
  }

  public RelativeLayout.LayoutParams editorValueInputLayoutParams() {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp(GENE_SLIDER_VALUE_WIDTH_DP), dp(GENE_SLIDER_VALUE_HEIGHT_DP));
    params.setMargins(dp(1.0F), 0, dp(2.0F), 0);
    return params;
  }

  /**
   * Puts the value field to the right of a dialog seek bar: the bar's row becomes a horizontal
   * LinearLayout holding the bar (weight 1) and the field.
   */
  public void addValueInputToSeekbar(SeekBar seekBar, EditText input, int marginDp) {
    ViewGroup parent = (ViewGroup) seekBar.getParent();
    if (parent == null) return;
    int index = parent.indexOfChild(seekBar);
    ViewGroup.LayoutParams barParams = seekBar.getLayoutParams();
    // The bar leaves its parent and returns inside the new row, which takes the bar's old index
    // and layout params.
    parent.removeView(seekBar);
    LinearLayout row = new LinearLayout(getActivity());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(seekBar, new LinearLayout.LayoutParams(0, -2, 1.0F));
    LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(dp(GENE_SLIDER_VALUE_WIDTH_DP + 8.0F), dp(GENE_SLIDER_VALUE_HEIGHT_DP));
    inputParams.setMargins(dp(marginDp), 0, dp(2.0F), 0);
    row.addView(input, inputParams);
    parent.addView(row, index, barParams);
  }

  /** Slider labels share one width, so the bars of neighbouring rows line up. */
  public void configureSliderLabel(TextView label, int sliderIndex) {
    label.setWidth(dp(GENE_SLIDER_LABEL_WIDTH_DP));
    label.setSingleLine(false);
    label.setMaxLines(2);
    label.setIncludeFontPadding(false);
    label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
  }

  /** Ticks are shown while the snap preference is on. */
  public void configureTickedSeekBar(SeekBar seekBar, int id) {
    if (!(seekBar instanceof TickedSeekBar)) return;
    ((TickedSeekBar) seekBar).setTicksVisible(snapAngles);
  }

  /** A lane's major tick sits at its zero value: the left end for lanes whose minimum is 0. */
  public void setSignalOriginMajorTick(SeekBar seekBar, int lane) {
    if (!(seekBar instanceof TickedSeekBar)) return;
    float min = Gene.floatMins[lane];
    float max = Gene.floatMaxs[lane];
    // Fraction of the bar where the lane's value is zero. For example, a range of -8..8 gives 0.5
    // and a minimum of 0 gives 0.
    float origin = (0.0F - min) / (max - min);
    ((TickedSeekBar) seekBar).setMajorTickFractions(new float[] { origin });
    ((TickedSeekBar) seekBar).setFillOriginFraction(origin);
  }

  public void setCenteredOriginMajorTick(SeekBar seekBar) {
    if (!(seekBar instanceof TickedSeekBar)) return;
    ((TickedSeekBar) seekBar).setMajorTickFractions(new float[] { 0.5F });
    ((TickedSeekBar) seekBar).setFillOriginFraction(0.5F);
  }

  /**
   * Signal sliders run over sliderResolution steps. Signed values x in [-8, 8] map onto the whole
   * bar with 0 in the middle; unsigned values x in [0, 8] map onto the whole bar from the left.
   */
  public int encodeSignalSeekbarProgress(float x, boolean unsigned) {
    // Signed x = -4 gives (4) / 16 = 0.25, and unsigned x = 2 gives 0.25; either is progress 250
    // at a resolution of 1000.
    float fraction = unsigned ? x / 8.0F : (x + 8.0F) / 16.0F;
    fraction = Math.max(0.0F, Math.min(1.0F, fraction));
    return Math.round(fraction * sliderResolution);
  }

  public float decodeSignalSeekbarProgress(int progress, boolean unsigned) {
    float fraction = (float) progress / Math.max(1, sliderResolution);
    // Inverse of the encoder. Progress 250 decodes to 0.25 × 16 - 8 = -4 when signed, or 2 when
    // unsigned.
    return unsigned ? fraction * 8.0F : fraction * 16.0F - 8.0F;
  }

  public String formatSliderNumber(double value, int decimals) {
    // Locale.US always writes '.' as the decimal mark, whatever the device locale.
    return String.format(Locale.US, "%1$." + decimals + "f", new Object[] { Double.valueOf(value) });
  }

  public float parseEditorFloat(String raw) {
    return (float) parseEditorDouble(raw);
  }

  /** Same rules as EnvironmentEditorFragment.parseSliderNumber: '.' or ',' decimals, spaces and grouping ignored. */
  public double parseEditorDouble(String raw) {
    if (raw == null) throw new NumberFormatException("null");
    // The Unicode minus is turned into '-', and no-break and ordinary spaces are removed, so "− 1
    // 000,5" becomes "-1000,5".
    String trimmed = raw.trim().replace('\u2212', '-').replace("\u00A0", "").replace(" ", "");
    int lastComma = trimmed.lastIndexOf(',');
    int lastDot = trimmed.lastIndexOf('.');
    // With both marks present, the later one is the decimal mark: "1.234,5" and "1,234.5" both
    // give 1234.5.
    if (lastComma >= 0 && lastDot >= 0) {
      if (lastComma > lastDot) {
        trimmed = trimmed.replace(".", "").replace(',', '.');
      } else {
        trimmed = trimmed.replace(",", "");
      }
    } else if (lastComma >= 0) {
      // A lone comma is read as the decimal mark, so "0,25" gives 0.25 and "1,234" gives 1.234.
      trimmed = trimmed.replace(',', '.');
    }
    double value = Double.parseDouble(trimmed);
    // Double.parseDouble accepts "NaN" and "Infinity"; those are rejected here like any other bad
    // text.
    if (Double.isNaN(value) || Double.isInfinite(value)) throw new NumberFormatException(raw);
    return value;
  }

  public double clamp(double value, double minimum, double maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  /** Moves the thumb without a user callback; fromUser is false for setProgress. */
  public void setSeekbarProgressFromFractionSilently(SeekBar bar, float fraction) {
    fraction = Math.max(0.0F, Math.min(1.0F, fraction));
    // For example, a fraction of 0.2424 on a bar of 1000 gives progress 242.
    bar.setProgress(Math.round(fraction * bar.getMax()));
  }

  /** Snaps a value to the nearest of 24 even steps of [min, max]. */
  public static float snapFloatToGrid(float value, float min, float max) {
    float range = max - min;
    // An empty or inverted range snaps every value to min.
    if (range <= 0.0F) return min;
    float raw = Math.max(0.0F, Math.min(1.0F, (value - min) / range));
    // For example, value 0.3 in -1..1 gives raw 0.65, then round(15.6) = 16, so 16 / 24 × 2 - 1 ≈
    // 0.333.
    return min + Math.round(raw * 24.0F) / 24.0F * range;
  }

  // ---- Spinners. ----

  /** A real touch clears the programmatic mark again (OverlayTouchListener mode 0). */
  public void bindSpinnerUserInput(Spinner spinner) {
    spinner.setOnTouchListener(new OverlayTouchListener(this, 0));
  }

  /**
   * Selects a position from the model. The spinner is marked so that the selection callback it
   * posts is recognised as not coming from the user.
   */
  public void setSpinnerSelectionFromModel(Spinner spinner, int position, boolean onlyIfChanged) {
    // Positions outside the spinner's list are ignored.
    if (spinner == null || position < 0 || position >= spinner.getCount()) return;
    // An unchanged selection posts no callback, so the spinner is not marked; a lingering mark
    // would swallow the next real choice.
    if (onlyIfChanged && spinner.getSelectedItemPosition() == position) return;
    programmaticSpinnerSelections.add(spinner);
    spinner.setSelection(position, false);
  }

  public boolean isProgrammaticSpinnerSelection(AdapterView view) {
    // Returns true only once per mark, because the remove also clears it.
    return programmaticSpinnerSelections.remove(view);
  }

  // ---- Modes. ----

  public boolean isModeIndex(int modeIndex) {
    return editedGenes != null && modeIndex >= 0 && modeIndex < editedGenes.length;
  }

  /** Positions and mode indices are the same; an interactive list's two add entries follow the modes. */
  public int modeIndexFromSpinnerPosition(int position, boolean interactive) {
    // In an interactive list, positions past the modes are the add entries and give -1. Other
    // lists pass positions through.
    if (interactive && !isModeIndex(position)) return -1;
    return position;
  }

  public int spinnerPositionFromModeIndex(int modeIndex, boolean interactive) {
    return modeIndex;
  }

  /** The text takes the mode's own cell colour. */
  public void colorizeModeText(TextView textView, int modeIndex) {
    if (!isModeIndex(modeIndex)) return;
    float[] color = editedGenes[modeIndex].position;
    // Channels are clamped to 0..1 and scaled to 0..255. For example, 0.5 rounds to 128.
    textView.setTextColor(Color.rgb(
        Math.round(Math.max(0.0F, Math.min(1.0F, color[0])) * 255.0F),
        Math.round(Math.max(0.0F, Math.min(1.0F, color[1])) * 255.0F),
        Math.round(Math.max(0.0F, Math.min(1.0F, color[2])) * 255.0F)));
  }

  /** "Mode 3", followed by the mode's cell type while the show_gene_type setting is on. */
  String modeLabel(int modeIndex) {
    // Modes are numbered from 1 for display: index 2 reads as "Mode 3" with the prefix resource.
    String label = getString(R.string.gene_mode_prefix) + (modeIndex + 1);
    if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_gene_type", true)) {
      label += " (" + editedGenes[modeIndex].type.getDisplayName(getActivity()) + ")";
    }
    return label;
  }

  public String[] buildModeLabels(boolean interactive) {
    int count = editedGenes.length;
    // count + 2 slots in interactive lists: the modes, then "add" and "add copy".
    String[] labels = new String[interactive ? count + 2 : count];
    for (int i = 0; i < count; i++) {
      labels[i] = modeLabel(i);
    }
    if (interactive) {
      labels[count] = getString(R.string.ge_add_mode);
      labels[count + 1] = getString(R.string.ge_add_mode_copy);
    }
    return labels;
  }

  public List<String> buildMutableModeLabelListFromArray(String[] labels) {
    ArrayList<String> list = new ArrayList<String>();
    for (String label : labels) {
      list.add(label);
    }
    return list;
  }

  ModeSpinnerAdapter createModeSpinnerAdapter(String[] labels) {
    return createModeSpinnerAdapter(labels, false);
  }

  ModeSpinnerAdapter createModeSpinnerAdapter(String[] labels, boolean interactive) {
    ModeSpinnerAdapter adapter = new ModeSpinnerAdapter(this, getActivity(), labels, interactive);
    adapter.setDropDownViewResource(R.layout.spinner_item);
    return adapter;
  }

  /** Refills the spinner's adapter in place, or sets a new one if it has none of ours. */
  public void updateOrSetModeSpinnerAdapter(Spinner spinner, boolean interactive, String[] labels) {
    if (spinner == null) return;
    // An adapter is reused only if it is of the same kind, since interactive lists carry the two
    // extra entries.
    if (spinner.getAdapter() instanceof ModeSpinnerAdapter && ((ModeSpinnerAdapter) spinner.getAdapter()).interactive == interactive) {
      ModeSpinnerAdapter adapter = (ModeSpinnerAdapter) spinner.getAdapter();
      // Change notification is turned off during clear and addAll, so the spinner redraws once at
      // the explicit notify.
      adapter.setNotifyOnChange(false);
      adapter.clear();
      adapter.addAll(buildMutableModeLabelListFromArray(labels));
      adapter.notifyDataSetChanged();
    } else {
      spinner.setAdapter(createModeSpinnerAdapter(labels, interactive));
    }
  }

  /**
   * Shows the modes as coloured tiles in a scrolling popup below the spinner, with the two add
   * actions at the end. reopen keeps the scroll position of the previous popup.
   */
  public void showModePickerPopup(Spinner spinner, int spinnerKey, boolean reopen) {
    Activity activity = getActivity();
    if (activity == null || spinner == null) return;
    // Only one picker is shown at a time; the old one's dismiss listener saves its scroll offset.
    if (activeModePickerPopup != null) {
      activeModePickerPopup.dismiss();
    }
    ScrollView scrollView = new ScrollView(activity);
    LinearLayout list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(dp(6.0F), dp(6.0F), dp(6.0F), dp(6.0F));
    list.setBackgroundColor(0xF0202020);
    // Tiles are laid out in rows of four; a new row starts at every index divisible by four.
    int columns = 4;
    LinearLayout line = null;
    for (int i = 0; i < editedGenes.length; i++) {
      if (i % columns == 0) {
        line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        list.addView(line, new LinearLayout.LayoutParams(-1, -2));
      }
      TextView tile = new TextView(activity);
      tile.setText(modeLabel(i));
      tile.setTextSize(16.0F);
      tile.setGravity(Gravity.CENTER);
      tile.setPadding(dp(4.0F), dp(10.0F), dp(4.0F), dp(10.0F));
      colorizeModeText(tile, i);
      // The selected mode's tile gets a lighter background.
      if (i == selectedGeneIndex) {
        tile.setBackgroundColor(0xFF505050);
      }
      tile.setOnClickListener(new ModeOrHelpClickListener(this, i, spinnerKey, 0));
      final int modeIndex = i;
      final Spinner owner = spinner;
      final int key = spinnerKey;
      tile.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // The popup is closed before the long-press action dialog opens over it.
          if (activeModePickerPopup != null) {
            activeModePickerPopup.dismiss();
          }
          showModeLongPressActions(modeIndex, owner, key);
          return true;
        }
      });
      line.addView(tile, new LinearLayout.LayoutParams(0, -2, 1.0F));
    }
    if (line != null) {
      // Fills the last row with spacers so tiles keep equal widths. For example, 6 modes leave 2
      // in the last row and get 2 spacers, while 8 modes get none.
      for (int i = editedGenes.length % columns; i > 0 && i < columns; i++) {
        line.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1.0F));
      }
    }
    Button add = new Button(activity);
    add.setText(getString(R.string.ge_add_mode));
    add.setOnClickListener(new ModePickerClickListener(this, spinnerKey, spinner, 0));
    list.addView(add, new LinearLayout.LayoutParams(-1, -2));
    Button addCopy = new Button(activity);
    addCopy.setText(getString(R.string.ge_add_mode_copy));
    addCopy.setOnClickListener(new ModePickerClickListener(this, spinnerKey, spinner, 1));
    list.addView(addCopy, new LinearLayout.LayoutParams(-1, -2));
    scrollView.addView(list);

    // At least 260 dp wide. The final true makes the popup focusable, so it takes touches and the
    // back key.
    final PopupWindow popup = new PopupWindow(scrollView, Math.max(spinner.getWidth(), dp(260.0F)), ViewGroup.LayoutParams.WRAP_CONTENT, true);
    popup.setOutsideTouchable(true);
    popup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xF0202020));
    final ScrollView shownScrollView = scrollView;
    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        // The offset is saved on every dismissal and restored by a later reopen.
        lastModePickerScrollY = shownScrollView.getScrollY();
        // References are cleared only if no newer popup has replaced this one.
        if (activeModePickerPopup == popup) {
          activeModePickerPopup = null;
          activeModePickerScrollView = null;
        }
      }
    });
    activeModePickerPopup = popup;
    activeModePickerScrollView = scrollView;
    popup.showAsDropDown(spinner);
    if (reopen) {
      // Restored once laid out, and once more after the popup's own first scroll.
      scrollView.post(new DeferredTask(this, scrollView, lastModePickerScrollY, 0));
      scrollView.postDelayed(new DeferredTask(this, scrollView, lastModePickerScrollY, 1), 120L);
    } else {
      // A fresh popup shows the selected mode.
      scrollView.post(new ScrollPositionRunnable(this, scrollView, false, Math.max(0, selectedGeneIndex / columns - 1) * dp(44.0F)));
    }
  }

  /** The picker's add buttons: a fresh mode, or a copy of the selected one; the picker is reopened at its end. */
  public void handleModePickerAction(Spinner spinner, int spinnerKey, boolean copySelected) {
    if (activeModePickerPopup != null) {
      activeModePickerPopup.dismiss();
    }
    // The new mode is selected, refreshed and sent to the preview before the picker reopens.
    addGeneMode(copySelected, true);
    // The picker is reopened only if nothing else has opened one meanwhile, then scrolled to its
    // end where the new mode is.
    if (activeModePickerPopup == null) {
      showModePickerPopup(spinner, spinnerKey, false);
      if (activeModePickerScrollView != null) {
        activeModePickerScrollView.post(new ScrollPositionRunnable(this, activeModePickerScrollView, true, 0));
      }
    }
  }

  public void selectModeFromCustomPicker(int modeIndex, int spinnerKey) {
    if (!isModeIndex(modeIndex)) return;
    // Only the main mode spinner's picker changes the selected mode.
    if (spinnerKey == R.id.spinner_cells) {
      selectedGeneIndex = modeIndex;
      refreshControlsFromSelectedGene(false, true);
      refreshPreviewAndModeSpinnerColors();
      onModeChosenForTutorial(modeIndex);
    }
  }

  /** Tutorial checkpoints: another mode picked, and the second mode picked for the signals tutorial. */
  void onModeChosenForTutorial(int modeIndex) {
    CellLabUtils.runAfterHalfSecond(getActivity(), 1, 1);
    if (modeIndex == 1) {
      CellLabUtils.runAfterHalfSecond(getActivity(), 3, 0);
    }
  }

  public void showModeLongPressActions(int modeIndex, Spinner spinner, int spinnerKey) {
    if (!isModeIndex(modeIndex) || getActivity() == null) return;
    String modeName = getString(R.string.gene_mode_prefix) + (modeIndex + 1);
    String selectedName = getString(R.string.gene_mode_prefix) + (selectedGeneIndex + 1);
    // The remove entry is offered only while more than one mode exists. The listener gets
    // canRemove because the list's positions depend on it.
    boolean canRemove = editedGenes.length > 1;
    ArrayList<String> items = new ArrayList<String>();
    items.add(getString(R.string.ge_mode_reset));
    items.add(getString(R.string.ge_mode_copy_onto, selectedName));
    items.add(getString(R.string.ge_mode_duplicate));
    if (canRemove) {
      items.add(getString(R.string.ge_mode_remove));
    }
    WindowStyleHelper.applyThemeToDialog(new AlertDialog.Builder(getActivity())
        .setTitle(modeName)
        .setItems(items.toArray(new String[0]), new GeneEditDialogListener(this, modeIndex, spinner, spinnerKey, canRemove, modeName))
        .show());
  }

  public void resetGeneToDefault(int modeIndex) {
    if (!isModeIndex(modeIndex)) return;
    // The initial-mode flag survives the reset, so resetting does not change which mode starts the
    // organism.
    boolean initial = editedGenes[modeIndex].initialMode;
    editedGenes[modeIndex].copyFrom(newDefaultGene());
    editedGenes[modeIndex].initialMode = initial;
  }

  /** Appends a mode: a copy of the selected one or a fresh one; select moves the selection to it. */
  public void addGeneMode(boolean copySelected, boolean select) {
    addGeneModeFromIndex(copySelected ? selectedGeneIndex : -1, select);
  }

  /** Appends a copy of mode sourceIndex (a fresh mode for -1). The copy is never the initial mode. */
  public void addGeneModeFromIndex(int sourceIndex, boolean select) {
    // A valid source is copied through the Gene copy constructor; -1 or any index outside the list
    // adds a default mode.
    Gene added = isModeIndex(sourceIndex) ? new Gene(editedGenes[sourceIndex]) : newDefaultGene();
    added.initialMode = false;
    // The array grows by one; existing indices and the child references into them stay valid.
    Gene[] genes = new Gene[editedGenes.length + 1];
    System.arraycopy(editedGenes, 0, genes, 0, editedGenes.length);
    genes[editedGenes.length] = added;
    editedGenes = genes;
    if (select) {
      selectedGeneIndex = editedGenes.length - 1;
      onModeChosenForTutorial(selectedGeneIndex);
    }
    // true, true: the mode lists are rebuilt with the new count and the cell type spinner follows
    // the selected gene.
    refreshControlsFromSelectedGene(true, true);
    refreshPreviewAndModeSpinnerColors();
  }

  public void confirmRemoveGeneMode(final int modeIndex, String modeName) {
    WindowStyleHelper.applyThemeToDialog(new AlertDialog.Builder(getActivity())
        .setMessage(getString(R.string.ge_mode_remove_confirm, modeName))
        .setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            removeGeneMode(modeIndex);
          }
        })
        .setNegativeButton(getString(R.string.dialog_button_cancel), null)
        .show());
  }

  /** Removes a mode; every mode reference is moved down past it (SaveBundles.remapIndex). */
  final void removeGeneMode(int modeIndex) {
    // The last remaining mode cannot be removed.
    if (!isModeIndex(modeIndex) || editedGenes.length <= 1) return;
    Gene[] genes = new Gene[editedGenes.length - 1];
    for (int i = 0, j = 0; i < editedGenes.length; i++) {
      if (i != modeIndex) genes[j++] = editedGenes[i];
    }
    int length = genes.length;
    // Every stored mode reference is passed through SaveBundles.remapIndex with the removed index
    // and the new length: both child modes, typeIndex and int parameters 0, 1 and 13.
    for (Gene gene : genes) {
      gene.countA = SaveBundles.remapIndex(gene.countA, modeIndex, length);
      gene.countB = SaveBundles.remapIndex(gene.countB, modeIndex, length);
      gene.typeIndex = SaveBundles.remapIndex(gene.typeIndex, modeIndex, length);
      gene.intParams[0] = SaveBundles.remapIndex(gene.intParams[0], modeIndex, length);
      gene.intParams[1] = SaveBundles.remapIndex(gene.intParams[1], modeIndex, length);
      gene.intParams[13] = SaveBundles.remapIndex(gene.intParams[13], modeIndex, length);
    }
    editedGenes = genes;
    // A selection after the removed mode moves down one. For example, 3 becomes 2 when mode 1 is
    // removed, and removing the last selected mode is caught by the clamp.
    if (selectedGeneIndex > modeIndex) {
      selectedGeneIndex--;
    }
    selectedGeneIndex = Math.max(0, Math.min(selectedGeneIndex, length - 1));
    refreshControlsFromSelectedGene(true, true);
    refreshPreviewAndModeSpinnerColors();
  }

  // ---- Help on labels and the two editor buttons. ----

  /** A row label shows the row's title with its own tip and the general tip for its kind of control. */
  @Override
  public void onClick(View view) {
    String title = null;
    String text = null;
    // Help labels built by createHelpLabel carry a title and tip tag. LaneRow labels do not and
    // are matched against the rows list.
    Object tag = view.getTag(R.id.ge_tv);
    if (tag instanceof String[]) {
      title = ((String[]) tag)[0];
      text = ((String[]) tag)[1];
    } else {
      for (LaneRow row : rows) {
        if (row.label == view) {
          title = row.title;
          // The row's own tip comes first, then the general tip for its kind of control after two
          // HTML line breaks.
          text = row.tipText + (row.tip != null && row.tip.length() > 0 ? "<br><br>" + row.tip : "");
          break;
        }
      }
    }
    if (title == null) return;
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View layout = getActivity().getLayoutInflater().inflate(R.layout.help_dialog, null);
    ((TextView) layout.findViewById(R.id.text_title)).setText(title);
    ((TextView) layout.findViewById(R.id.text_help)).setText(Html.fromHtml(text == null ? "" : text));
    builder.setView(layout);
    builder.setNeutralButton(getActivity().getString(R.string.dialog_button_ok), new DialogChoiceListener(this, 2));
    WindowStyleHelper.applyThemeToDialog(builder.show());
    // In the genome editor tutorial, reading a help is a checkpoint and closing it the next one.
    redHelpTutorialPending = CellLabUtils.tutorialActiveIndex == 1;
    CellLabUtils.runAfterHalfSecond(getActivity(), 1, 3);
  }

  /** The save button: asks for a name and saves the genome under it. */
  public static void handleSaveClick(GenomeEditorFragment fragment, View view) {
    fragment.showSaveGenomeDialog();
  }

  /** The load button: opens the load browser. */
  public static void handleLoadClick(GenomeEditorFragment fragment, View view) {
    fragment.showLoadGenomeDialog();
  }

  final void showSaveGenomeDialog() {
    EditText nameInput = new EditText(getActivity());
    nameInput.setSingleLine(true);
    nameInput.setHint(R.string.ge_genome_name);
    if (currentGenomeFileName != null) {
      nameInput.setText(currentGenomeFileName);
      nameInput.setSelectAllOnFocus(true);
    }
    WindowStyleHelper.applyThemeToDialog(new AlertDialog.Builder(getActivity())
        .setTitle(R.string.ge_save_genome)
        .setView(nameInput)
        .setPositiveButton(getString(R.string.dialog_button_ok), new DialogActionListener(this, nameInput, 0))
        .setNegativeButton(getString(R.string.dialog_button_cancel), null)
        .show());
  }

  // ---- Save and load. ----

  /**
   * Writes the genome without its unreachable trailing modes, the freezer card and, from the
   * preview, the thumbnail. A new species lands in the folder the load browser shows.
   */
  final void saveGenomeToFile(String fileName, boolean newSpecies) {
    final Activity activity = getActivity();
    // The card name drops a ".genome" suffix, so "fish.genome" is shown as "fish", while the file
    // keeps the name as given.
    String name = fileName.endsWith(".genome") ? fileName.substring(0, fileName.length() - ".genome".length()) : fileName;
    // A blank name or one containing '/' is rejected with a toast, before any file is written.
    if (name.trim().length() == 0 || name.contains("/")) {
      Toast.makeText(activity, R.string.toast_bad_name, Toast.LENGTH_SHORT).show();
      return;
    }
    // The editor's genes are copied before trimming, so the genome being edited keeps all its
    // modes.
    Gene[] genes = SaveBundles.trimGenes(SaveBundles.copyGenes(editedGenes));
    try {
      // A false result and an IOException both show the same failure toast and stop before the
      // card is written.
      if (!ProfileStore.saveGenes(new File(activity.getFilesDir(), fileName), genes)) {
        Toast.makeText(activity, R.string.toast_save_failed, Toast.LENGTH_SHORT).show();
        return;
      }
    } catch (IOException e) {
      Toast.makeText(activity, R.string.toast_save_failed, Toast.LENGTH_SHORT).show();
      return;
    }
    SaveEntry.saveGenomeEntry(activity, name, genes.length);
    // Only a new species is filed into the browser's folder, and only if a real folder is chosen.
    if (newSpecies && !"__all__".equals(loadSelectedFolder)) {
      CellLabUtils.setGenomeFolderPath(activity, name, loadSelectedFolder);
    }
    Toast.makeText(activity, R.string.toast_saved, Toast.LENGTH_SHORT).show();
    if (genomePreviewView != null) {
      // The thumbnail is captured on the preview thread after the file and card are written.
      genomePreviewView.queueEvent(new PreviewCaptureTask(this, activity, name, 0.0F, null));
    }
  }

  /** Writes the thumbnail of a saved genome and records it on its card. */
  public void saveCurrentGenomeThumbnail(String label, Bitmap bitmap, Runnable onDone) {
    Activity activity = getActivity();
    if (activity != null && bitmap != null) {
      writeGenomeThumbnail(activity, label, bitmap);
    }
    if (onDone != null) {
      onDone.run();
    }
  }

  /** The micro camera's picture becomes the thumbnail of the genome last saved or loaded. */
  public boolean saveCurrentGenomeThumbnailBitmap(Bitmap bitmap, Runnable onDone) {
    Activity activity = getActivity();
    if (activity == null || bitmap == null || currentGenomeFileName == null) return false;
    // A thumbnail is written only for a genome whose file still exists.
    if (!new File(activity.getFilesDir(), GenomeFreezerFragment.genomeFilenameForName(currentGenomeFileName)).isFile()) return false;
    if (!writeGenomeThumbnail(activity, currentGenomeFileName, bitmap)) return false;
    if (onDone != null) {
      onDone.run();
    }
    return true;
  }

  private boolean writeGenomeThumbnail(Activity activity, String name, Bitmap bitmap) {
    File file = SaveEntry.thumbnailFile(activity, GenomeFreezerFragment.genomeFilenameForName(name));
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      // PNG is lossless, so the quality argument of 100 has no effect on the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      return false;
    } finally {
      // The stream is closed in every case. The card entry is written only after a successful
      // compress, on the path that reaches it.
      SaveEntry.closeQuietly(out);
    }
    SaveEntry.saveGenomeThumbnailEntry(activity, name);
    return true;
  }

  /** Turns the capture by the given number of degrees; 0 keeps it as it is. */
  public Bitmap rotateThumbnailBitmap(Bitmap bitmap, float degrees) {
    if (bitmap == null || degrees == 0.0F) return bitmap;
    Matrix matrix = new Matrix();
    matrix.postRotate(degrees);
    // Rotates about the origin, and the new bitmap is sized to fit the turned image. The true
    // argument filters the result.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  /**
   * The load browser: "new genome", "selected cell in the microscope", then the saved genomes of
   * the chosen folder, with search, sort and view buttons.
   */
  final void showLoadGenomeDialog() {
    Activity activity = getActivity();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // One-element arrays let the sort and view listeners change the mode the browser reads. The
    // stored sort mode is clamped to the four sort labels.
    int[] sortMode = new int[] { Math.max(0, Math.min(3, prefs.getInt("hydra_editor_load_browser_sort_mode", 0))) };
    int[] viewMode = new int[] { prefs.getInt("hydra_editor_load_browser_view_mode", SaveCardAdapter.VIEW_TILES) };
    View layout = activity.getLayoutInflater().inflate(R.layout.genome_load_browser, null);
    android.widget.ListView listView = (android.widget.ListView) layout.findViewById(R.id.genome_load_list);
    EditText search = (EditText) layout.findViewById(R.id.genome_load_search);
    Button sortButton = (Button) layout.findViewById(R.id.genome_load_sort);
    Button viewButton = (Button) layout.findViewById(R.id.genome_load_view);
    Button folderButton = (Button) layout.findViewById(R.id.genome_load_folder);

    ArrayList<SaveEntry> builtIn = new ArrayList<SaveEntry>();
    // The two built-in entries come first; the browser reports them as codes 0 and 1.
    builtIn.add(new SaveEntry("genome", getString(R.string.ge_new_genome), getString(R.string.ge_new_genome), "", "", "", "", "", 0, false, false));
    builtIn.add(new SaveEntry("genome", getString(R.string.ge_genome_from_microscope), getString(R.string.ge_genome_from_microscope), "", "", "", "", "", 0, false, false));
    GenomeLoadBrowser state = new GenomeLoadBrowser(this, listView, search, sortMode, viewMode, builtIn);
    search.setHint(R.string.hydra_save_search_genomes);
    search.addTextChangedListener(new SearchTextWatcher(state, 0));
    String[] sortLabels = new String[] {
        getString(R.string.hydra_save_sort_name_az), getString(R.string.hydra_save_sort_name_za),
        getString(R.string.hydra_save_sort_newest), getString(R.string.hydra_save_sort_oldest) };
    sortButton.setText(R.string.hydra_save_sort_button);
    sortButton.setOnClickListener(new ButtonClickListener(this, sortLabels, sortMode, state, 1));
    String[] viewLabels = new String[] {
        getString(R.string.hydra_save_view_tiles), getString(R.string.hydra_save_view_small), getString(R.string.hydra_save_view_medium),
        getString(R.string.hydra_save_view_large), getString(R.string.hydra_save_view_extra_large) };
    viewButton.setText(R.string.hydra_save_view_button);
    // The view-mode codes are 0..4, in the same order as the five labels.
    viewButton.setOnClickListener(new ViewModeClickListener(this, viewMode, new int[] { 0, 1, 2, 3, 4 }, viewLabels, state));
    folderButton.setText("__all__".equals(loadSelectedFolder) ? getString(R.string.hydra_genome_folders) : loadSelectedFolder);
    folderButton.setOnClickListener(new MultiActionClickListener(this, folderButton, state, 0));
    // Fills the list once before the dialog opens.
    state.run();

    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.ge_load_genome)
        .setView(layout)
        .setNegativeButton(getString(R.string.dialog_button_cancel), null)
        .create();
    // The holder lets the browser close the dialog once a choice is made.
    state.dialogHolder[0] = dialog;
    dialog.show();
    WindowStyleHelper.applyThemeToDialog(dialog);
  }

  /** Maps a stored view mode to its row in the view-mode list; unknown modes show the first. */
  public int loadViewModeIndex(int mode, int[] modes) {
    for (int i = 0; i < modes.length; i++) {
      if (modes[i] == mode) return i;
    }
    return 0;
  }

  /** Codes from the load browser: 0 new genome, 1 the microscope's selected cell, 2+ a saved genome. */
  public void loadGenomeChoice(int code) {
    Activity activity = getActivity();
    if (activity == null) return;
    Gene[] genes = null;
    String name = null;
    // Code 0 starts a fresh one-mode genome with that mode as the initial mode.
    if (code == 0) {
      genes = new Gene[] { newDefaultGene() };
      genes[0].initialMode = true;
    } else if (code == 1) {
      if (activity instanceof GenomeSource) {
        Gene[] selected = ((GenomeSource) activity).getSelectedGenomeFromMicroscope();
        if (selected != null && selected.length > 0) {
          // The microscope's genome is copied, so edits here do not change the selected cell.
          genes = SaveBundles.copyGenes(selected);
        }
      }
      if (genes == null) {
        Toast.makeText(activity, R.string.ge_no_cell_selected, Toast.LENGTH_SHORT).show();
        return;
      }
    } else {
      // GenomeLoadBrowser codes a saved genome as 2 + its index in listGenomeNames.
      ArrayList<String> names = GenomeFreezerFragment.listGenomeNames(activity);
      int index = code - 2;
      // Out-of-range codes, for example after the file list changed, are ignored.
      if (index < 0 || index >= names.size()) return;
      name = names.get(index);
      genes = readGenomeFile(new File(activity.getFilesDir(), GenomeFreezerFragment.genomeFilenameForName(name)));
      // An unreadable file is reported with the newer-version toast, and the current genome is
      // kept.
      if (genes == null) {
        Toast.makeText(activity, R.string.toast_file_is_newer_version, Toast.LENGTH_SHORT).show();
        return;
      }
    }
    // The whole genome is replaced and mode 0 is selected. The file name is null for a new or
    // microscope genome, so the save dialog starts empty.
    editedGenes = genes;
    selectedGeneIndex = 0;
    currentGenomeFileName = name;
    refreshControlsFromSelectedGene(true, true);
    refreshPreviewAndModeSpinnerColors();
  }

  /** Reads a .genome file of any known version; null when it cannot be read. */
  static Gene[] readGenomeFile(File file) {
    ObjectInputStream in = null;
    FileInputStream fileIn = null;
    try {
      fileIn = new FileInputStream(file);
      in = new ObjectInputStream(new BufferedInputStream(fileIn));
      int version = in.readInt();
      // Versions outside 1..3088 are rejected as unreadable.
      if (version < 1 || version > 3088) return null;
      int count = version >= 3057 ? in.readInt() : -1;
      // The header stream is closed because ProfileStore reads the genes from the file path again.
      in.close();
      in = null;
      Gene[] genes;
      if (count > 0) {
        // Counts above 4096 are rejected; a missing or non-positive count leaves the mode count to
        // readGenesAutoSize.
        genes = count <= 4096 ? ProfileStore.readGenes(file, version, count, true) : null;
      } else {
        genes = ProfileStore.readGenesAutoSize(file, version);
      }
      if (genes == null) return null;
      // Files of version 3055 or older get their transient gene fields reset.
      if (version <= 3055) ProfileStore.resetGeneTransients(genes);
      // Mode references are clamped to the loaded mode count before the genes are used.
      SaveBundles.clampGeneRefs(genes);
      return genes;
    } catch (IOException e) {
      return null;
    } finally {
      SaveEntry.closeQuietly(in);
      SaveEntry.closeQuietly(fileIn);
    }
  }

  // ---- Cell type icons. ----

  public Bitmap cellTypePreviewBitmap(CellType type) {
    return bakedCellTypeIconForOverlay(type);
  }

  public Bitmap[] cellTypePreviewFrames(CellType type) {
    Bitmap[][] frames = bakedCellTypeIconFrames;
    // Null until the animation bake has run, or for an ordinal beyond the baked array.
    return frames == null || type.ordinal() >= frames.length ? null : frames[type.ordinal()];
  }

  public static Bitmap bakedCellTypeIconForOverlay(CellType type) {
    Bitmap[] icons = bakedCellTypeIcons;
    return icons == null || type == null || type.ordinal() >= icons.length ? null : icons[type.ordinal()];
  }

  /** A bake is kept only when it has a usable bitmap for every cell type. */
  public boolean isValidCellTypeIconBake(Bitmap[] icons) {
    // Shorter arrays, null or recycled bitmaps, and zero-width bitmaps all count as a failed bake.
    if (icons == null || icons.length < CellType.VALUES.length) return false;
    for (Bitmap icon : icons) {
      if (icon == null || icon.isRecycled() || icon.getWidth() == 0) return false;
    }
    return true;
  }

  public boolean isValidCellTypeAnimationBake(Bitmap[][] frames) {
    if (frames == null || frames.length < CellType.VALUES.length) return false;
    for (Bitmap[] typeFrames : frames) {
      if (!isValidFrames(typeFrames)) return false;
    }
    return true;
  }

  private static boolean isValidFrames(Bitmap[] frames) {
    if (frames == null || frames.length == 0) return false;
    for (Bitmap frame : frames) {
      if (frame == null || frame.isRecycled()) return false;
    }
    return true;
  }

  /** Icons are baked once per process on the preview's GL thread; the animation frames follow. */
  public void requestCellTypeIconBake() {
    if (genomePreviewView == null) return;
    // With the icons already baked this process, only the animation frames may still be missing.
    if (bakedCellTypeIcons != null) {
      requestCellTypeIconAnimationBake();
      return;
    }
    // A bake already queued but not finished is not queued twice.
    if (cellTypeIconBakeQueued) return;
    cellTypeIconBakeQueued = true;
    genomePreviewView.queueEvent(new PreviewRenderTask(this, 0));
  }

  public void requestCellTypeIconAnimationBake() {
    if (genomePreviewView == null || bakedCellTypeIconFrames != null || cellTypeAnimationBakeQueued) return;
    cellTypeAnimationBakeQueued = true;
    genomePreviewView.queueEvent(new PreviewRenderTask(this, 1));
  }

  // ---- Adipocyte draw blacklist. ----

  /** 0 is none; k is cell type k-1 in CellType.VALUES order. */
  private String[] adipocyteBlacklistLabels() {
    String[] names = getResources().getStringArray(R.array.cell_type_names);
    // One more slot than there are cell types. For example, value 3 is labelled with cell type
    // VALUES[2].
    String[] labels = new String[CellType.VALUES.length + 1];
    labels[0] = getString(R.string.ge_blacklist_none);
    for (int i = 0; i < CellType.VALUES.length; i++) {
      labels[i + 1] = i < names.length ? names[i] : CellType.VALUES[i].name();
    }
    return labels;
  }

  public CharSequence getAdipocyteDrawBlacklistButtonText() {
    String[] labels = adipocyteBlacklistLabels();
    int choice = editedGenes[selectedGeneIndex].drawBlacklistType;
    // A stored value outside the list shows the nearest end's label.
    return labels[Math.max(0, Math.min(choice, labels.length - 1))];
  }

  public void showAdipocyteDrawBlacklistDialog() {
    final Gene gene = editedGenes[selectedGeneIndex];
    String[] labels = adipocyteBlacklistLabels();
    // The reserved types are not offered; an item stores its value, not its position.
    final ArrayList<Integer> values = new ArrayList<Integer>();
    ArrayList<String> offered = new ArrayList<String>();
    for (int value = 0; value < labels.length; value++) {
      // Value 0 (none) is always offered; reserved types are skipped, so list positions and stored
      // values can differ.
      if (value == 0 || !CellType.VALUES[value - 1].name().startsWith("RESERVED_")) {
        values.add(value);
        offered.add(labels[value]);
      }
    }
    // values.indexOf boxes the int and matches by value. A stored reserved type gives -1, so no
    // item is checked.
    final int[] choice = new int[] { Math.max(0, Math.min(gene.drawBlacklistType, labels.length - 1)) };
    WindowStyleHelper.applyThemeToDialog(new AlertDialog.Builder(getActivity())
        .setTitle(R.string.genome_editor_adipocyte_draw_blacklist)
        .setSingleChoiceItems(offered.toArray(new String[0]), values.indexOf(choice[0]), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // which is a position in the offered list and is mapped back to the stored value.
            choice[0] = values.get(which);
          }
        })
        .setPositiveButton(getString(R.string.dialog_button_ok), new MultiDialogClickListener(this, gene, choice, 1))
        .setNegativeButton(getString(R.string.dialog_button_cancel), null)
        .show());
  }

  // ---- Signal value dialog support. ----

  /** The field being typed in is applied as its Done action does, before the dialog reads the fields. */
  public void commitDialogNumberInputs(EditText fixedInput, EditText aInput, EditText bInput, EditText cInput) {
    EditText[] inputs = new EditText[] { fixedInput, aInput, bInput, cInput };
    for (EditText input : inputs) {
      if (input != null && input.hasFocus()) {
        // Triggers the field's own Done handling, so a value typed but not confirmed is applied
        // before OK reads the arrays.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
      }
    }
  }

  /** Lane output names for the gangliocyte rows: S1..S16. */
  public String[] getGangliocyteSignalLabels() {
    return signalChannelLabels();
  }

  // ---- Colour picker. ----

  public ColorState selectedFloatParamColorTarget(int red, int green, int blue) {
    return new GeneVectorBinding(this, red, green, blue);
  }

  /** Shows colour channels 0..1 on a swatch: a button's background or the pattern view's colour. */
  public void styleColorSwatch(View swatch, float red, float green, float blue) {
    // A pattern view draws its own colour; its caller sets it with setColorAndPattern.
    if (swatch instanceof BackgroundPatternView) {
      return;
    }
    swatch.setBackgroundColor(Color.rgb(ColorWheelView.channelToInt(red), ColorWheelView.channelToInt(green), ColorWheelView.channelToInt(blue)));
    if (swatch instanceof TextView) {
      // Light colours get dark text.
      float luminance = 0.299F * red + 0.587F * green + 0.114F * blue;
      ((TextView) swatch).setTextColor(luminance > 0.55F ? Color.BLACK : Color.WHITE);
    }
  }

  public String colorToHex(int color) {
    // Alpha is masked off, so any colour prints as six hex digits.
    return String.format(Locale.US, "%06X", color & 0xFFFFFF);
  }

  /** Stores a picked colour in the target as 0..1 channels and refreshes the controls and the preview. */
  public void applyColorToTarget(ColorState target, int color) {
    // 0..255 bytes become 0..1 channels. For example, 255 gives 1.0.
    target.setRgb(Color.red(color) / 255.0F, Color.green(color) / 255.0F, Color.blue(color) / 255.0F);
    // false, false: the lists and the cell type spinner are left alone; the mode spinner is
    // recoloured by the next call.
    refreshControlsFromSelectedGene(false, false);
    refreshPreviewAndModeSpinnerColors();
  }

  /** Parses the hex field ("#RRGGBB" or "RRGGBB"); unparsable text is replaced by the current colour. */
  public void applyHexInputToPicker(EditText input, ColorWheelView wheel, BrightnessBarView brightness, BackgroundPatternView swatch, ColorState target, int[] colorHolder) {
    String text = input.getText().toString().trim();
    if (text.startsWith("#")) text = text.substring(1);
    int color;
    try {
      // Exactly six hex digits are required after an optional '#'; three-digit shorthand is
      // rejected.
      if (text.length() != 6) throw new NumberFormatException(text);
      // The parsed colour is made opaque by OR-ing in a full alpha byte.
      color = 0xFF000000 | Integer.parseInt(text, 16);
    } catch (NumberFormatException e) {
      // Bad text is replaced by the current colour, and nothing else changes.
      input.setText(colorToHex(colorHolder[0]));
      return;
    }
    colorHolder[0] = color;
    input.setText(colorToHex(color));
    // The wheel, brightness bar, swatch and target all take the typed colour.
    wheel.setRgb(Color.red(color) / 255.0F, Color.green(color) / 255.0F, Color.blue(color) / 255.0F);
    brightness.setHsv(wheel.getHue(), wheel.getSaturation(), wheel.getValue());
    swatch.setColorAndPattern(color, target.getTexture());
    applyColorToTarget(target, color);
  }

  /**
   * The colour picker: wheel, brightness bar, swatch, hex field, copy and paste, and for the main
   * colour the texture and distribution. Edits apply live; Cancel restores the colour the picker
   * opened with.
   */
  public void showColorPickerDialog(String title, final ColorState target) {
    final Activity activity = getActivity();
    if (activity == null || target == null) return;
    // The target's colour, texture and distribution at opening are kept for the cancel listener to
    // restore.
    final float savedRed = target.getRed();
    final float savedGreen = target.getGreen();
    final float savedBlue = target.getBlue();
    final int savedTexture = target.getTexture();
    final int savedDistribution = target.getDistribution();
    // One-element arrays let the listener objects share the current colour, the OK state and the
    // dialog after this method returns.
    final int[] colorHolder = new int[] { Color.rgb(ColorWheelView.channelToInt(savedRed), ColorWheelView.channelToInt(savedGreen), ColorWheelView.channelToInt(savedBlue)) };
    final boolean[] okFlag = new boolean[] { false };
    final boolean[] settingHex = new boolean[] { false };
    final AlertDialog[] dialogHolder = new AlertDialog[1];

    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(12.0F), dp(8.0F), dp(12.0F), dp(8.0F));
    LinearLayout pickerRow = new LinearLayout(activity);
    pickerRow.setOrientation(LinearLayout.HORIZONTAL);
    final ColorWheelView wheel = new ColorWheelView(activity);
    final BrightnessBarView brightness = new BrightnessBarView(activity);
    pickerRow.addView(wheel, new LinearLayout.LayoutParams(0, dp(200.0F), 1.0F));
    LinearLayout.LayoutParams brightnessParams = new LinearLayout.LayoutParams(dp(36.0F), dp(200.0F));
    brightnessParams.setMargins(dp(8.0F), 0, 0, 0);
    pickerRow.addView(brightness, brightnessParams);
    layout.addView(pickerRow);
    final BackgroundPatternView swatch = new BackgroundPatternView(activity);
    LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(-1, dp(36.0F));
    swatchParams.setMargins(0, dp(8.0F), 0, dp(4.0F));
    layout.addView(swatch, swatchParams);
    // Only the main cell colour (a ThemeProfile target) gets the texture and distribution
    // controls.
    final boolean mainColor = target instanceof ThemeProfile;
    final ColorPickerLayout macroControls = mainColor ? new ColorPickerLayout(activity, savedTexture, savedDistribution) : null;
    if (macroControls != null) {
      layout.addView(macroControls, new LinearLayout.LayoutParams(-1, -2));
    }
    LinearLayout hexRow = new LinearLayout(activity);
    hexRow.setOrientation(LinearLayout.HORIZONTAL);
    hexRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView hexLabel = new TextView(activity);
    hexLabel.setText("#");
    hexRow.addView(hexLabel, new LinearLayout.LayoutParams(-2, -2));
    final EditText hexInput = new EditText(activity);
    hexInput.setSingleLine(true);
    hexInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    hexInput.setText(colorToHex(colorHolder[0]));
    hexRow.addView(hexInput, new LinearLayout.LayoutParams(0, -2, 1.0F));
    Button copyButton = new Button(activity);
    copyButton.setText(R.string.ge_color_copy);
    hexRow.addView(copyButton, new LinearLayout.LayoutParams(-2, -2));
    Button pasteButton = new Button(activity);
    pasteButton.setText(R.string.ge_color_paste);
    hexRow.addView(pasteButton, new LinearLayout.LayoutParams(-2, -2));
    layout.addView(hexRow);

    wheel.setRgb(savedRed, savedGreen, savedBlue);
    brightness.setHsv(wheel.getHue(), wheel.getSaturation(), wheel.getValue());
    swatch.setColorAndPattern(colorHolder[0], macroControls == null ? 0 : macroControls.getTextureMode());
    // One apply task is shared through the callbacks array, so wheel and brightness changes take
    // the same path to the target.
    Runnable[] callbacks = new Runnable[] { new ColorApplyTask(this, wheel, colorHolder, swatch, macroControls, settingHex, hexInput, target) };
    wheel.setOnColorChangedListener(new HsvChangeForwarder(brightness, callbacks, 0));
    brightness.setOnValueChangedListener(new HsvValueListener(wheel, brightness, callbacks, 0));
    hexInput.setOnEditorActionListener(new GenomeEditorActionListener(this, hexInput, wheel, brightness, swatch, target, colorHolder));
    if (macroControls != null) {
      macroControls.changeListener = new OnPositionChangedListener() {
        @Override
        public void onPositionChanged(int texture, int distribution) {
          // Texture changes apply live, like colour changes, and redraw the swatch with the
          // current colour.
          target.setTexture(texture, distribution);
          swatch.setColorAndPattern(colorHolder[0], texture);
          refreshPreviewAndModeSpinnerColors();
        }
      };
    }
    copyButton.setOnClickListener(new ButtonClickListener(this, hexInput, macroControls, dialogHolder, 0));
    pasteButton.setOnClickListener(new ClipboardPasteListener(this, hexInput, wheel, brightness, swatch, target, colorHolder, macroControls, okFlag, dialogHolder));

    ScrollView scroll = new ScrollView(activity);
    scroll.addView(layout);
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setView(scroll)
        .setPositiveButton(getString(R.string.dialog_button_ok), new ThemeActionListener(this, okFlag, target, colorHolder, 0))
        .setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int which) {
            d.cancel();
          }
        })
        .setOnCancelListener(new GenomeEditorCancelListener(this, okFlag, target, savedRed, savedGreen, savedBlue, savedTexture, savedDistribution))
        .create();
    dialog.setOnDismissListener(new DialogDismissListener(this, 1));
    dialogHolder[0] = dialog;
    // Kept so that onSaveInstanceState and onDestroyView can see the open picker.
    activeColorPickerDialog = dialog;
    activeColorPickerTitle = title;
    activeColorPickerTarget = target;
    dialog.show();
    WindowStyleHelper.applyThemeToDialog(dialog);
  }

  // ---- Gangliocyte lane dialog. ----

  /** Condition inputs: S1..S16, mass, age, nitro reserve, connected, random. Types below 16 are signals. */
  static final int GANGLIOCYTE_INPUTS = 21;

  /** Constraints on a signal run over [-1, 1]; on the cell's own inputs over [0, 1]. */
  private static float constraintMin(short referenceType) {
    // For example, type 3 (S4) runs over -1..1, and type 16 (mass) over 0..1.
    return referenceType < 16 ? -1.0F : 0.0F;
  }

  /**
   * The constraint's range follows the condition input unless the reference is another signal,
   * which makes it a signal range. Either spinner may come first; they are told apart by tag.
   */
  public short gangliocyteConstraintReferenceType(Spinner first, Spinner second) {
    // The condition input spinner carries the tag "gangliocyte_input"; the other spinner is the
    // reference.
    Spinner input = "gangliocyte_input".equals(first.getTag()) ? first : second;
    Spinner reference = input == first ? second : first;
    // A reference at a position above 0 is a signal, so type 0 selects the signal range.
    if (reference != null && reference.getSelectedItemPosition() > 0) return 0;
    // No selection (-1) counts as input 0.
    return (short) Math.max(0, input.getSelectedItemPosition());
  }

  public float clampGangliocyteConditionConstraint(float value, short referenceType) {
    return Math.max(constraintMin(referenceType), Math.min(1.0F, value));
  }

  public int gangliocyteConditionConstraintToProgress(float value, short referenceType) {
    float min = constraintMin(referenceType);
    // In the signal range, 0.5 gives (0.5 + 1) / 2 = 0.75, which is progress 750 at a resolution
    // of 1000.
    float fraction = (clampGangliocyteConditionConstraint(value, referenceType) - min) / (1.0F - min);
    return Math.round(fraction * sliderResolution);
  }

  public float gangliocyteConditionConstraintFromProgress(int progress, short referenceType) {
    float min = constraintMin(referenceType);
    float fraction = Math.max(0.0F, Math.min(1.0F, (float) progress / Math.max(1, sliderResolution)));
    float value = min + fraction * (1.0F - min);
    // With snapping on, the value snaps to 24 steps of its range. For example, progress 760 in the
    // signal range gives 0.52, which snaps to 0.5.
    return snapAngles ? snapFloatToGrid(value, min, 1.0F) : value;
  }

  public float gangliocyteConditionConstraintDisplayValue(float value, short referenceType) {
    return clampGangliocyteConditionConstraint(value, referenceType);
  }

  /** Typed constraints are clamped to the range; unparsable text keeps the previous value. */
  public float parseGangliocyteConditionConstraint(EditText input, float fallback, short referenceType) {
    try {
      return clampGangliocyteConditionConstraint(parseEditorFloat(input.getText().toString()), referenceType);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  public void setGangliocyteConstraintOriginMajorTick(SeekBar bar, short referenceType) {
    if (!(bar instanceof TickedSeekBar)) return;
    float min = constraintMin(referenceType);
    // The zero tick sits in the middle of a signal range and at the left end for the cell's own
    // inputs.
    float origin = (0.0F - min) / (1.0F - min);
    ((TickedSeekBar) bar).setMajorTickFractions(new float[] { origin });
    ((TickedSeekBar) bar).setFillOriginFraction(origin);
  }

  /** Amounts run over [-1, 1], centred on the bar. */
  public int gangliocyteAmountToProgress(float amount) {
    // For example, -0.5 gives (0.5) × 0.5 = 0.25, which is progress 250.
    return Math.round((Math.max(-1.0F, Math.min(1.0F, amount)) + 1.0F) * 0.5F * sliderResolution);
  }

  public float gangliocyteProgressToAmount(int progress) {
    // Progress maps back to -1..1 and snaps to 24 steps while snapping is on.
    float value = Math.max(0.0F, Math.min(1.0F, (float) progress / Math.max(1, sliderResolution))) * 2.0F - 1.0F;
    return snapAngles ? snapFloatToGrid(value, -1.0F, 1.0F) : value;
  }

  public float parseGangliocyteFloat(EditText input, float fallback) {
    try {
      return Math.max(-1.0F, Math.min(1.0F, parseEditorFloat(input.getText().toString())));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  public void setGangliocyteNumberInputText(EditText input, float value) {
    setGangliocyteNumberInputText(input, value, false);
  }

  /** Leaves a field being typed in alone unless forced. */
  public void setGangliocyteNumberInputText(EditText input, float value, boolean force) {
    if (input == null) return;
    if (!force && input.hasFocus()) return;
    input.setText(formatSliderNumber(value, 3));
  }

  /**
   * Enables the dialog's controls: nothing but the active box while the lane is off, and the
   * second expression only while the else branch is on.
   */
  public void applyGangliocyteDialogEnabled(boolean active, boolean elseBranch, CheckBox elseBox,
      Spinner conditionA, Spinner conditionB, Spinner conditionC, TickedSeekBar constraintBar, EditText constraintText,
      Spinner firstA, Spinner firstB, Spinner firstC, Spinner firstD, TickedSeekBar firstBar, EditText firstText,
      Spinner secondA, Spinner secondB, Spinner secondC, Spinner secondD, TickedSeekBar secondBar, EditText secondText) {
    setGangliocyteControlEnabled(elseBox, active);
    View[] condition = new View[] { conditionA, conditionB, conditionC, constraintBar, constraintText };
    for (View view : condition) {
      setGangliocyteControlEnabled(view, active);
    }
    // The constraint is a value only when the condition compares against one.
    boolean constraintUsed = active && conditionC.getSelectedItemPosition() <= 0;
    setGangliocyteControlEnabled(constraintBar, constraintUsed);
    setGangliocyteControlEnabled(constraintText, constraintUsed);
    applyGangliocyteExpressionEnabled(active, firstA, firstB, firstC, firstD, firstBar, firstText);
    applyGangliocyteExpressionEnabled(active && elseBranch, secondA, secondB, secondC, secondD, secondBar, secondText);
  }

  private void applyGangliocyteExpressionEnabled(boolean enabled, Spinner operation, Spinner inputA, Spinner inputB, Spinner limit, TickedSeekBar amountBar, EditText amountText) {
    int op = operation.getSelectedItemPosition();
    setGangliocyteControlEnabled(operation, enabled);
    // Operation 0 uses no input, 1 uses the first and 2 and above use both, matching the branch
    // text below.
    setGangliocyteControlEnabled(inputA, enabled && op >= 1);
    setGangliocyteControlEnabled(inputB, enabled && op >= 2);
    setGangliocyteControlEnabled(limit, enabled);
    setGangliocyteControlEnabled(amountBar, enabled);
    setGangliocyteControlEnabled(amountText, enabled);
  }

  private static void setGangliocyteControlEnabled(View view, boolean enabled) {
    if (view == null) return;
    view.setEnabled(enabled);
    // Disabled controls are dimmed to 45% opacity as well as disabled.
    view.setAlpha(enabled ? 1.0F : 0.45F);
  }

  /** The operand lists: signals S1..S16 and the cell's own inputs. Unsigned lists drop the signs. */
  public void updateGangliocyteExpressionAdapters(Spinner inputA, Spinner inputB, Spinner limit, boolean signed) {
    updateGangliocyteSpinnerAdapter(inputA, gangliocyteOperandLabels(signed));
    updateGangliocyteSpinnerAdapter(inputB, gangliocyteOperandLabels(signed));
  }

  public void updateGangliocyteExpressionAdapters(Spinner inputA, Spinner inputB, Spinner limit) {
    updateGangliocyteExpressionAdapters(inputA, inputB, limit, false);
  }

  /** The condition's reference list: a value, or one of the signals. */
  public void updateGangliocyteConditionInputAdapters(Spinner input, Spinner comparison, Spinner reference) {
    updateGangliocyteSpinnerAdapter(input, signalInputLabels());
    String[] references = new String[17];
    references[0] = getString(R.string.ganglio_reference_value);
    for (int i = 0; i < 16; i++) {
      references[i + 1] = getString(R.string.signal_substance_prefix) + (i + 1);
    }
    updateGangliocyteSpinnerAdapter(reference, references);
  }

  private String[] gangliocyteOperandLabels(boolean signed) {
    String[] inputs = signalInputLabels();
    if (!signed) return inputs;
    // Signed lists give each input a "+" and a "-" entry, so 21 inputs become 42 entries.
    String[] labels = new String[inputs.length * 2];
    for (int i = 0; i < inputs.length; i++) {
      labels[i] = "+" + inputs[i];
      labels[inputs.length + i] = "-" + inputs[i];
    }
    return labels;
  }

  private void updateGangliocyteSpinnerAdapter(Spinner spinner, String[] labels) {
    if (spinner == null) return;
    // An adapter of the right size is kept as it is. Otherwise the selection carries over, clamped
    // to the new list.
    if (spinner.getAdapter() != null && spinner.getAdapter().getCount() == labels.length) return;
    int position = spinner.getSelectedItemPosition();
    spinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, labels));
    spinner.setSelection(Math.max(0, Math.min(position, labels.length - 1)), false);
  }

  public ParameterSet createGangliocyteDialogPreviewConfig(CheckBox activeBox, CheckBox elseBox,
      Spinner conditionA, Spinner conditionB, Spinner conditionC, float constraint,
      Spinner firstA, Spinner firstB, Spinner firstC, Spinner firstD, float firstAmount,
      Spinner secondA, Spinner secondB, Spinner secondC, Spinner secondD, float secondAmount) {
    ParameterSet params = new ParameterSet();
    params.active = activeBox.isChecked();
    params.elseBranch = elseBox.isChecked();
    Spinner[] spinners = new Spinner[] { conditionA, conditionB, conditionC, firstA, firstB, firstC, firstD, secondA, secondB, secondC, secondD };
    for (int i = 0; i < spinners.length; i++) {
      // Codes 0..2 are the condition, 3..6 the first expression and 7..10 the second; a missing
      // selection is stored as 0.
      params.codes[i] = (short) Math.max(0, spinners[i].getSelectedItemPosition());
    }
    // values holds the constraint and the two branch amounts, in that order.
    params.values[0] = constraint;
    params.values[1] = firstAmount;
    params.values[2] = secondAmount;
    return params;
  }

  private String spinnerLabel(int arrayId, int position) {
    String[] labels = getResources().getStringArray(arrayId);
    // Out-of-range codes show the nearest end's label.
    return labels[Math.max(0, Math.min(position, labels.length - 1))];
  }

  private String gangliocyteInputLabel(int code) {
    String[] inputs = signalInputLabels();
    return inputs[Math.max(0, Math.min(code, inputs.length - 1))];
  }

  /** "If S3 < 0.250" or "If S3 > S5"; an inactive lane reads "off". */
  public CharSequence getGangliocyteLogicCheckText(int laneIndex, ParameterSet params) {
    if (!params.active) return getString(R.string.ganglio_lane_off);
    // Code 0 shows the constraint value with three decimals. A code k above 0 shows signal k, so
    // code 1 reads S1.
    String reference = params.codes[2] <= 0 ? formatSliderNumber(params.values[0], 3)
        : getString(R.string.signal_substance_prefix) + params.codes[2];
    return getString(R.string.ganglio_logic_if) + " " + gangliocyteInputLabel(params.codes[0]) + " "
        + spinnerLabel(R.array.ganglio_comparisons, params.codes[1]) + " " + reference;
  }

  /** The output of one branch: "then" reads the first expression, "else" the second. */
  public CharSequence getGangliocyteBranchInfoText(ParameterSet params, boolean elseBranch) {
    if (!params.active || (elseBranch && !params.elseBranch)) {
      return elseBranch ? getString(R.string.ganglio_else) + ": " + getString(R.string.ganglio_output_unchanged) : "";
    }
    // The first expression's codes start at 3 and the second's at 7, as filled by
    // createGangliocyteDialogPreviewConfig.
    int base = elseBranch ? 7 : 3;
    int op = params.codes[base];
    String amount = formatSliderNumber(params.values[elseBranch ? 2 : 1], 3);
    String expression;
    // For example, operation 2 with amount 0.5 and inputs S1 and S2 reads "0.500 × (S1 + S2)".
    if (op <= 0) {
      expression = amount;
    } else if (op == 1) {
      expression = amount + " × " + gangliocyteInputLabel(params.codes[base + 1]);
    } else if (op == 2) {
      expression = amount + " × (" + gangliocyteInputLabel(params.codes[base + 1]) + " + " + gangliocyteInputLabel(params.codes[base + 2]) + ")";
    } else {
      expression = amount + " × " + gangliocyteInputLabel(params.codes[base + 1]) + " × " + gangliocyteInputLabel(params.codes[base + 2]);
    }
    // The limit is appended only when one other than the first is chosen.
    String limit = spinnerLabel(R.array.ganglio_limits, params.codes[base + 3]);
    return (elseBranch ? getString(R.string.ganglio_else) : getString(R.string.ganglio_then)) + ": " + expression
        + (params.codes[base + 3] > 0 ? " (" + limit + ")" : "");
  }

  private Spinner gangliocyteSpinner(LinearLayout parent, String[] labels, int selection) {
    Spinner spinner = new Spinner(getActivity());
    spinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, labels));
    // Stored codes outside the list are clamped to its ends.
    spinner.setSelection(Math.max(0, Math.min(selection, labels.length - 1)), false);
    parent.addView(spinner, new LinearLayout.LayoutParams(0, -2, 1.0F));
    return spinner;
  }

  private LinearLayout gangliocyteLine(LinearLayout dialogLayout, String title) {
    TextView label = new TextView(getActivity());
    label.setText(title);
    label.setPadding(0, dp(6.0F), 0, 0);
    dialogLayout.addView(label);
    LinearLayout line = new LinearLayout(getActivity());
    line.setOrientation(LinearLayout.HORIZONTAL);
    line.setGravity(Gravity.CENTER_VERTICAL);
    dialogLayout.addView(line, new LinearLayout.LayoutParams(-1, -2));
    return line;
  }

  private TickedSeekBar gangliocyteValueBar(LinearLayout dialogLayout, EditText input) {
    LinearLayout line = new LinearLayout(getActivity());
    line.setOrientation(LinearLayout.HORIZONTAL);
    line.setGravity(Gravity.CENTER_VERTICAL);
    TickedSeekBar bar = new TickedSeekBar(getActivity(), null);
    bar.setMax(sliderResolution);
    configureTickedSeekBar(bar, 0);
    line.addView(bar, new LinearLayout.LayoutParams(0, -2, 1.0F));
    // The value field is 16 dp wider than the slider rows' field.
    line.addView(input, new LinearLayout.LayoutParams(dp(GENE_SLIDER_VALUE_WIDTH_DP + 16.0F), -2));
    dialogLayout.addView(line, new LinearLayout.LayoutParams(-1, -2));
    return bar;
  }

  /**
   * The logic of one gangliocyte lane: "if input compares to a value or a signal, then output the
   * first expression, else the second". OK writes the lane's channel: enabled, inverted, the
   * condition (mode, subMode, source, threshold), the first expression (targetType, firstChannel,
   * secondChannel, firstLevel, gain) and the second (targetMode, thirdChannel, fourthChannel,
   * thirdLevel, offset).
   */
  public void showGangliocyteLaneDialog(int lane) {
    Activity activity = getActivity();
    if (activity == null) return;
    // The channel is written only on OK. Until then the dialog keeps its state in arrays and
    // widgets, so Cancel changes nothing.
    final ChannelGene channel = editedGenes[selectedGeneIndex].channels[lane];
    final boolean[] activeFlag = new boolean[] { channel.enabled };
    final boolean[] elseFlag = new boolean[] { channel.inverted };
    final float[] constraint = new float[] { channel.threshold };
    // Amounts are clamped to -1..1 when the dialog opens, matching the bars' range.
    final float[] firstAmount = new float[] { Math.max(-1.0F, Math.min(1.0F, channel.gain)) };
    final float[] secondAmount = new float[] { Math.max(-1.0F, Math.min(1.0F, channel.offset)) };
    String[] inputs = signalInputLabels();
    String[] references = new String[17];
    references[0] = getString(R.string.ganglio_reference_value);
    for (int i = 0; i < 16; i++) {
      references[i + 1] = getString(R.string.signal_substance_prefix) + (i + 1);
    }
    String[] operations = getResources().getStringArray(R.array.ganglio_operations);
    String[] comparisons = getResources().getStringArray(R.array.ganglio_comparisons);
    String[] limits = getResources().getStringArray(R.array.ganglio_limits);

    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(12.0F), dp(8.0F), dp(12.0F), dp(8.0F));
    final CheckBox activeBox = new CheckBox(activity);
    activeBox.setText(R.string.ganglio_active);
    activeBox.setChecked(activeFlag[0]);
    layout.addView(activeBox);
    LinearLayout line = gangliocyteLine(layout, getString(R.string.ganglio_logic_if));
    final Spinner conditionInput = gangliocyteSpinner(line, inputs, channel.mode);
    // The tag lets gangliocyteConstraintReferenceType tell this spinner from the reference.
    conditionInput.setTag("gangliocyte_input");
    final Spinner comparison = gangliocyteSpinner(line, comparisons, channel.subMode);
    final Spinner reference = gangliocyteSpinner(line, references, channel.source);
    final EditText constraintText = createSliderValueInput();
    final TickedSeekBar constraintBar = gangliocyteValueBar(layout, constraintText);
    final TextView logicText = new TextView(activity);
    layout.addView(logicText);

    line = gangliocyteLine(layout, getString(R.string.ganglio_then));
    final Spinner firstOperation = gangliocyteSpinner(line, operations, channel.targetType);
    final Spinner firstA = gangliocyteSpinner(line, inputs, channel.firstChannel);
    final Spinner firstB = gangliocyteSpinner(line, inputs, channel.secondChannel);
    final Spinner firstLimit = gangliocyteSpinner(line, limits, channel.firstLevel);
    final EditText firstText = createSliderValueInput();
    final TickedSeekBar firstBar = gangliocyteValueBar(layout, firstText);
    final TextView branchText = new TextView(activity);
    layout.addView(branchText);

    final CheckBox elseBox = new CheckBox(activity);
    elseBox.setText(R.string.ganglio_else);
    elseBox.setChecked(elseFlag[0]);
    layout.addView(elseBox);
    line = gangliocyteLine(layout, "");
    final Spinner secondOperation = gangliocyteSpinner(line, operations, channel.targetMode);
    final Spinner secondA = gangliocyteSpinner(line, inputs, channel.thirdChannel);
    final Spinner secondB = gangliocyteSpinner(line, inputs, channel.fourthChannel);
    final Spinner secondLimit = gangliocyteSpinner(line, limits, channel.thirdLevel);
    final EditText secondText = createSliderValueInput();
    final TickedSeekBar secondBar = gangliocyteValueBar(layout, secondText);
    final TextView branchAltText = new TextView(activity);
    layout.addView(branchAltText);

    // The three texts follow the dialog's state; the constraint is re-clamped when its range changes.
    GangliocytePreviewRunnable preview = new GangliocytePreviewRunnable(this, activeBox, elseBox,
        conditionInput, comparison, reference, constraint, firstOperation, firstA, firstB, firstLimit, firstAmount,
        secondOperation, secondA, secondB, secondLimit, secondAmount, logicText, lane, branchText, branchAltText);
    // The preview and the constraint updater are wrapped in DeferredCall objects handed to the
    // listeners.
    DeferredCall onApplied = new DeferredCall(new Runnable[] { preview }, 5);
    DeferredCall onConditionApplied = new DeferredCall(new Runnable[] {
        new GangliocyteConstraintUpdater(constraintText, constraintBar, reference, conditionInput, this, preview, constraint) }, 5);

    activeBox.setOnClickListener(new GangliocyteCheckClickListener(this, activeFlag, activeBox, elseFlag, elseBox,
        conditionInput, comparison, reference, constraintBar, constraintText, firstOperation, firstA, firstB, firstLimit,
        firstBar, firstText, secondOperation, secondA, secondB, secondLimit, secondBar, secondText, onApplied));
    elseBox.setOnClickListener(new GangliocyteToggleClickListener(this, conditionInput, comparison, reference, elseFlag, activeFlag,
        elseBox, constraintBar, constraintText, firstOperation, firstA, firstB, firstLimit, firstBar, firstText,
        secondOperation, secondA, secondB, secondLimit, secondBar, secondText, onApplied));
    GangliocyteSelectionListener conditionListener = new GangliocyteSelectionListener(this, conditionInput, comparison, reference,
        activeFlag, elseFlag, elseBox, constraintBar, constraintText, firstOperation, firstA, firstB, firstLimit,
        firstBar, firstText, secondOperation, secondA, secondB, secondLimit, secondBar, secondText, onConditionApplied);
    GangliocyteSelectionListener firstListener = new GangliocyteSelectionListener(this, firstA, firstB, firstLimit,
        activeFlag, elseFlag, elseBox, conditionInput, comparison, reference, constraintBar, constraintText, firstOperation,
        secondOperation, secondA, secondB, firstBar, firstText, secondLimit, secondBar, secondText, onApplied, 1);
    GangliocyteSelectionListener secondListener = new GangliocyteSelectionListener(this, secondA, secondB, secondLimit,
        activeFlag, elseFlag, elseBox, conditionInput, comparison, reference, constraintBar, constraintText, firstOperation,
        firstA, firstB, firstLimit, firstBar, firstText, secondOperation, secondBar, secondText, onApplied, 3);
    // All three condition spinners share one listener, which also updates the constraint.
    for (Spinner spinner : new Spinner[] { conditionInput, comparison, reference }) {
      spinner.setOnItemSelectedListener(conditionListener);
    }
    for (Spinner spinner : new Spinner[] { firstOperation, firstA, firstB, firstLimit }) {
      spinner.setOnItemSelectedListener(firstListener);
    }
    for (Spinner spinner : new Spinner[] { secondOperation, secondA, secondB, secondLimit }) {
      spinner.setOnItemSelectedListener(secondListener);
    }
    constraintBar.setOnSeekBarChangeListener(new GangliocyteSeekBarListener(this, reference, conditionInput, constraint, constraintText, preview));
    constraintText.setOnEditorActionListener(new GenomeEditorActionListener(constraintText, constraintBar, conditionInput, reference, this, preview, constraint));
    constraintText.setOnFocusChangeListener(new GangliocyteFocusListener(this, conditionInput, reference, constraintText, constraint));
    TickedSeekBar[] amountBars = new TickedSeekBar[] { firstBar, secondBar };
    EditText[] amountTexts = new EditText[] { firstText, secondText };
    float[][] amounts = new float[][] { firstAmount, secondAmount };
    for (int i = 0; i < 2; i++) {
      setCenteredOriginMajorTick(amountBars[i]);
      // Progress is set before the listener is attached, so this initial value raises no callback.
      amountBars[i].setProgress(gangliocyteAmountToProgress(amounts[i][0]));
      setGangliocyteNumberInputText(amountTexts[i], amounts[i][0], true);
      amountBars[i].setOnSeekBarChangeListener(new SeekBarChangeHandler(this, amounts[i], amountTexts[i], preview));
      amountTexts[i].setOnEditorActionListener(new NumberEditorActionListener(this, amounts[i], amountTexts[i], amountBars[i], preview));
      amountTexts[i].setOnFocusChangeListener(new NumberFocusListener(this, amountTexts[i], amounts[i]));
    }
    // Run once on opening for the constraint bar and field, with no preview callback.
    new GangliocyteConstraintUpdater(constraintText, constraintBar, reference, conditionInput, this, null, constraint).run();
    // The controls' enabled state comes from the channel's active and else flags.
    applyGangliocyteDialogEnabled(activeFlag[0], elseFlag[0], elseBox, conditionInput, comparison, reference, constraintBar, constraintText,
        firstOperation, firstA, firstB, firstLimit, firstBar, firstText, secondOperation, secondA, secondB, secondLimit, secondBar, secondText);
    // Fills the logic and branch texts before the dialog shows.
    preview.run();

    ScrollView scroll = new ScrollView(activity);
    scroll.addView(layout);
    WindowStyleHelper.applyThemeToDialog(new AlertDialog.Builder(activity)
        .setTitle(getString(R.string.ganglio_lane_logic, Integer.valueOf(lane + 1)))
        .setView(scroll)
        .setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Fields still being typed in are applied first, so their values reach the arrays read
            // below.
            commitDialogNumberInputs(constraintText, firstText, secondText, null);
            channel.enabled = activeBox.isChecked();
            channel.inverted = elseBox.isChecked();
            // Spinner positions are stored as short codes; the channel keeps the same order of
            // fields as the dialog.
            channel.mode = (short) conditionInput.getSelectedItemPosition();
            channel.subMode = (short) comparison.getSelectedItemPosition();
            channel.source = (short) reference.getSelectedItemPosition();
            channel.threshold = constraint[0];
            channel.targetType = (short) firstOperation.getSelectedItemPosition();
            channel.firstChannel = (short) firstA.getSelectedItemPosition();
            channel.secondChannel = (short) firstB.getSelectedItemPosition();
            channel.firstLevel = (short) firstLimit.getSelectedItemPosition();
            channel.gain = firstAmount[0];
            channel.targetMode = (short) secondOperation.getSelectedItemPosition();
            channel.thirdChannel = (short) secondA.getSelectedItemPosition();
            channel.fourthChannel = (short) secondB.getSelectedItemPosition();
            channel.thirdLevel = (short) secondLimit.getSelectedItemPosition();
            channel.offset = secondAmount[0];
            // The lane rows are refreshed so that they reflect the channel's new settings.
            refreshControlsFromSelectedGene(false, false);
            refreshPreviewAndModeSpinnerColors();
          }
        })
        .setNegativeButton(getString(R.string.dialog_button_cancel), null)
        .show());
  }
}
