/*
 * Lists saved plates as cards and lets the user open, create, import, and manage them.
 * refreshPlateList reads private files ending in .substrate into allPlateNames. applyPlateFilter
 * copies the names that match the search into plateNames, sorts them, and rebuilds a
 * SaveCardAdapter. Both lists keep an empty placeholder at index 0 for the new-plate card. A tap
 * or long press maps a list row back to a plate index. It then opens LabActivity, shows the
 * advanced new-plate dialog with a live memory estimate, or shows a delete/rename/share menu. View
 * and sort modes come from default shared preferences, watched by a listener registered in
 * onCreateView and removed in onDestroyView.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class PlateFreezerFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
	/**
	 * An estimate at or above 192 MiB gets the highlight color and a warning in
	 * updateAdvancedUsageLabel.
	 */
	private static final long ADVANCED_PLATE_MEMORY_WARNING_BYTES = 192L * 1024L * 1024L;
	/**
	 * An estimate at or above 384 MiB gets red text and the danger message, which takes precedence
	 * over the warning.
	 */
	private static final long ADVANCED_PLATE_MEMORY_DANGER_BYTES = 384L * 1024L * 1024L;
	/**
	 * Minimum width and height for non-circular shapes, checked by advancedPlateSizeTooSmall.
	 */
	private static final double MIN_ADVANCED_PLATE_SIDE = 0.30;
	/**
	 * For shape 0, the diameter field value is compared against this bound.
	 */
	private static final double MIN_ADVANCED_PLATE_RADIUS = 0.15;
	/**
	 * Replaced by a new SaveCardAdapter on every applyPlateFilter call.
	 */
	BaseAdapter		plateListAdapter;
	/**
	 * The filtered names shown, with an empty entry at index 0, so each index matches the adapter
	 * entry at the same position.
	 */
	ArrayList<String> 	plateNames;
	
	/**
	 * Trimmed and lowercased only when the filter runs.
	 */
	String plateSearchQuery = "";
	/**
	 * Holds a SaveCardAdapter view constant; selectedBrowserViewIndex resets it to 0 if it matches
	 * none of browserViewModes.
	 */
	int saveViewMode = 0;
	/**
	 * Used directly as the checked index in the sort menu and, clamped, to pick the sort button
	 * label.
	 */
	int saveSortMode = 0;
	private static final int REQUEST_IMPORT_SAVE = 8124;
	private SharedPreferences preferences;
	private Button viewButton;
	private Button sortButton;
	private Button importButton;
	private EditText searchEditText;
	/**
	 * Active only between onCreateView and onDestroyView.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener viewModeListener = new ViewModePreferenceListener(this,1);

	/**
	 * Set by a long press to the plate index (not the grid row); stays -1 until then.
	 */
	int selectedPlateIndex = -1;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both lists must exist before refreshPlateList, which clears and refills them.
		plateNames = new ArrayList<String>();
		allPlateNames = new ArrayList<String>();
		refreshPlateList();

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setOnItemLongClickListener(this);
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on a successful picker result that carries a document URI while the fragment
		// is attached.
		if (requestCode == REQUEST_IMPORT_SAVE && resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null && getActivity() != null) {
			try {
				IndexedLabel result = ProfileStore.importGenomeFile(getActivity(), data.getData());
				// An index of 1 is handled as an imported plate and 2 as a genome; any other value
				// shows nothing.
				int fileType = result.index;
				String importedName = result.label;
				if (fileType == 1) {
					// The search is cleared so the new plate cannot be filtered out before
					// scrollToPlate looks it up.
					plateSearchQuery = "";
					if (searchEditText != null) searchEditText.setText("");
					refreshPlateList();
					scrollToPlate(importedName);
					android.widget.Toast.makeText(getActivity(), getString(R.string.hydra_save_imported_plate, importedName), android.widget.Toast.LENGTH_SHORT).show();
				} else if (fileType == 2) {
					android.widget.Toast.makeText(getActivity(), getString(R.string.hydra_save_imported_genome, importedName), android.widget.Toast.LENGTH_SHORT).show();
				}
			} catch (IOException e) {
				// Uses the generic failure text when the exception has no message.
				android.widget.Toast.makeText(getActivity(), e.getMessage() == null ? getString(R.string.hydra_save_import_failed) : e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Single-element arrays serve as out parameters that buildGenomeFolderView fills with the
		// views it creates.
		EditText[] search = new EditText[1];
		ListView[] list = new ListView[1];
		Button[] view = new Button[1];
		Button[] sort = new Button[1];
		Button[] importSave = new Button[1];
		preferences = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
		preferences.registerOnSharedPreferenceChangeListener(viewModeListener);
		// Reads the save-browser key first, then the plate-browser key, then 0.
		saveViewMode = preferences.getInt("hydra_save_browser_view_mode", preferences.getInt("hydra_plate_browser_view_mode",0));
		saveSortMode = preferences.getInt("hydra_plate_browser_sort_mode",0);
		LinearLayout root = CellLabUtils.buildGenomeFolderView(inflater.getContext(), R.string.hydra_save_search_plates, search, list, view, sort, importSave, null);
		viewButton = view[0];
		sortButton = sort[0];
		importButton = importSave[0];
		// Needs saveViewMode and saveSortMode loaded above so the labels are correct.
		updateBrowserButtons();
		viewButton.setOnClickListener(new PlateFreezerClickListener(this,0));
		sortButton.setOnClickListener(new PlateFreezerClickListener(this,1));
		importButton.setOnClickListener(new PlateFreezerClickListener(this,2));
		searchEditText = search[0];
		searchEditText.addTextChangedListener(new SearchTextWatcher(this,2));
		return root;
	}

	@Override
	public void onDestroyView() {
		if (preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(viewModeListener);
		preferences = null;
		super.onDestroyView();
	}

	@Override
	public final boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
		
		// Grid rows hold several plates; map the row to its first plate index
		if(parent != null && plateListAdapter instanceof SaveCardAdapter){
			position *= ((SaveCardAdapter) plateListAdapter).getColumnCount();
		}
		// Out-of-range indices are consumed without any dialog.
		if(position < 0 || position >= plateNames.size()){
			return true;
		}
		selectedPlateIndex = position;
		final String[] options;
		// Index 0 is the new-plate placeholder, so it opens the advanced settings dialog instead
		// of a file menu.
		if(position == 0){
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(getString(R.string.freezer_advanced_settings_title));
			View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_advanced, null);
			final TextView usageLabel = (TextView) layout.findViewById(R.id.advanced_usage);
			final EditText cellNumField = (EditText) layout.findViewById(R.id.edittext_cellnum);
			final EditText foodNumField = (EditText) layout.findViewById(R.id.edittext_foodnum);
			final EditText diameterField = (EditText) layout.findViewById(R.id.edittext_diameter);
			final Spinner shapeSpinner = (Spinner) layout.findViewById(R.id.spinner_plate_shape);
			final Spinner boundarySpinner = (Spinner) layout.findViewById(R.id.spinner_plate_boundary);
			final EditText plateWidthField = (EditText) layout.findViewById(R.id.edittext_plate_width);
			final EditText plateHeightField = (EditText) layout.findViewById(R.id.edittext_plate_height);
			String[] shapeLabels = {"Circle", "Oval", "Rectangle"};
			ArrayAdapter<String> shapeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, shapeLabels);
			shapeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			shapeSpinner.setAdapter(shapeAdapter);
			// The boundary spinner offers a single choice.
			String[] boundaryLabels = {getString(R.string.advanced_settings_boundary_solid_only)};
			ArrayAdapter<String> boundaryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, boundaryLabels);
			boundaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			boundarySpinner.setAdapter(boundaryAdapter);
			final LabDialogRunnable updateAdvancedFields = new LabDialogRunnable(shapeSpinner, diameterField, plateWidthField, plateHeightField, boundarySpinner,1);
			// One watcher is shared by all five fields, so editing any count or size recomputes
			// the usage label.
			TextChangeWatcher usageUpdater = new TextChangeWatcher(this, cellNumField, foodNumField, diameterField, plateWidthField, plateHeightField, shapeSpinner, usageLabel);
			cellNumField.addTextChangedListener(usageUpdater);
			foodNumField.addTextChangedListener(usageUpdater);
			diameterField.addTextChangedListener(usageUpdater);
			plateWidthField.addTextChangedListener(usageUpdater);
			plateHeightField.addTextChangedListener(usageUpdater);
			// A shape change runs both the field updater and the usage update, since the shape
			// decides which size fields count.
			shapeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(updateAdvancedFields, usageUpdater));
			// Both run once up front so the dialog opens consistent with the default shape and
			// already shows an estimate; null stands in for the edited text.
			updateAdvancedFields.run();
			usageUpdater.afterTextChanged(null);
			alert.setView(layout);
			alert
			.setPositiveButton(getString(R.string.dialog_button_start), new PlateCreateClickListener(this, cellNumField, foodNumField, diameterField, plateWidthField, plateHeightField, shapeSpinner));
			alert.setNegativeButton(getString(R.string.dialog_button_cancel), new DialogCloseClickListener(17));
			
			alert.show();
			return true;
		}
		else {
			final String plateName = plateNames.get(position);
			options = new String[] { getString(R.string.menu_item_delete), getString(R.string.menu_item_rename), getString(R.string.menu_item_share) };
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(plateName);
			// Menu positions follow the options order: 0 delete, 1 rename, 2 share.
			alert.setItems(options, new PlateBrowserMenuListener(this,0));
			final AlertDialog alertDialog = alert.create();
			alertDialog.show();
			// If the platform has no title divider id or view, divider is null and the recolor is
			// skipped.
			int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
	        View divider = alertDialog.findViewById(dividerId);
	        if (divider != null) divider.setBackgroundColor(getResources().getColor(R.color.border));
	        return true;
		}
			
	}
    

	@Override
	public final void onListItemClick(ListView listView, View view, int position, long id) {
		if(plateListAdapter instanceof SaveCardAdapter){
			// Maps the grid row to its first plate; with 4 columns, row 1 becomes index 4.
			position *= ((SaveCardAdapter) plateListAdapter).getColumnCount();
		}
		openPlateAtIndex(position);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Rereads the view mode with the current value as default, so a change made while paused
		// takes effect.
		saveViewMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("hydra_save_browser_view_mode", saveViewMode);
		// The list is rebuilt from disk so plates added, renamed, or deleted elsewhere appear.
		refreshPlateList();
		plateListAdapter.notifyDataSetChanged();
	}

	/**
	 * Shape 0 checks only the diameter; other shapes check both sides, so width 0.5 with height
	 * 0.2 is too small.
	 */
	final boolean advancedPlateSizeTooSmall(int shapeIndex, double diameter, double width, double height) {
		if (shapeIndex == 0) return diameter < MIN_ADVANCED_PLATE_RADIUS;
		return width < MIN_ADVANCED_PLATE_SIDE || height < MIN_ADVANCED_PLATE_SIDE;
	}

	final void updateAdvancedUsageLabel(TextView usageLabel, Environment environment, boolean tooSmall) {
		// The too-small message overrides any memory estimate.
		if (tooSmall) {
			usageLabel.setTextColor(getResources().getColor(android.R.color.holo_red_light));
			usageLabel.setText(getString(R.string.advanced_settings_min_size_warning));
			return;
		}
		long estimatedRamBytes = SimulationWorld.estimateMemoryBytes(environment);
		// Integer division truncates, so 199.9 MiB shows as 199 MB; an estimate of 200 MiB lands
		// above the 192 MiB threshold and gets the warning.
		String sizeText = " \u2248 " + (estimatedRamBytes / (1024L * 1024L)) + " MB";
		if (estimatedRamBytes >= ADVANCED_PLATE_MEMORY_DANGER_BYTES) {
			usageLabel.setTextColor(getResources().getColor(android.R.color.holo_red_light));
			usageLabel.setText(sizeText + "\n" + getString(R.string.advanced_settings_memory_danger));
		} else if (estimatedRamBytes >= ADVANCED_PLATE_MEMORY_WARNING_BYTES) {
			usageLabel.setTextColor(getResources().getColor(R.color.highlight));
			usageLabel.setText(sizeText + "\n" + getString(R.string.advanced_settings_memory_warning));
		} else {
			usageLabel.setTextColor(0xFFF3F3F3);
			usageLabel.setText(sizeText);
		}
	}

	/**
	 * Puts dialog values on a fresh environment: maxCells goes to maxWidth and maxFoods to
	 * maxHeight, and mirror and border settings are zeroed.
	 */
	final Environment buildAdvancedEnvironment(int maxCells, int maxFoods, double diameter, int shape, double width, double height) {
		Environment advancedEnvironment = LabActivity.newPlateEnvironment();
		advancedEnvironment.maxHeight = maxFoods;
		advancedEnvironment.maxWidth = maxCells;
		advancedEnvironment.shape = shape;
		advancedEnvironment.mirrorMode = 0;
		advancedEnvironment.borderMode = 0;
		advancedEnvironment.borderWidth = 0;
		// Shape 0 stores the diameter value as radius; other shapes take half of each side, so
		// width 2.0 gives radiusX 1.0. normalize runs on both paths.
		if (shape == 0) {
			advancedEnvironment.radius = diameter;
			advancedEnvironment.normalize();
			return advancedEnvironment;
		}
		advancedEnvironment.radiusX = width * 0.5;
		advancedEnvironment.radiusY = height * 0.5;
		advancedEnvironment.normalize();
		return advancedEnvironment;
	}

    /**
     * Reverses the suffix stripping in refreshPlateList: "Alpha" maps to "Alpha.substrate".
     */
    public static String plateFilenameForName(String name) {
    	return name + ".substrate";
	}

    /**
     * Unfiltered names from disk; index 0 is a placeholder, so filtering starts at 1.
     */
    ArrayList<String> allPlateNames;

	final void applyPlateFilter() {
		// Skips when the lists are not built or the fragment is detached, since the entries below
		// need the activity.
		if (plateNames == null || allPlateNames == null || getActivity() == null) return;
		// Case-insensitive substring match; an empty or blank query matches every plate.
		String query = plateSearchQuery == null ? "" : plateSearchQuery.trim().toLowerCase();
		plateNames.clear();
		plateNames.add("");
		ArrayList<String> matchingNames = new ArrayList<String>();
		for (int i = 1; i < allPlateNames.size(); i++) {
			String plateName = allPlateNames.get(i);
			if (query.length() == 0 || plateName.toLowerCase().contains(query)) matchingNames.add(plateName);
		}
		// Only matched names are sorted, so the placeholder stays first.
		sortNames(matchingNames);
		plateNames.addAll(matchingNames);
		ArrayList<SaveEntry> entries = new ArrayList<SaveEntry>();
		Context c = getActivity();
		// The action card fills entry 0 to match the placeholder in plateNames.
		entries.add(new SaveEntry("action","",c.getString(R.string.freezer_new_plate),c.getString(R.string.freezer_long_press),"","","",""
				,R.drawable.plate_load_card_hd,true,false));
		// Starting at 1 keeps entries.get(i) describing plateNames.get(i).
		for (int i = 1; i < plateNames.size(); i++) entries.add(SaveEntry.loadSubstrateEntry(getActivity(), plateNames.get(i)));
		// The adapter is rebuilt with the current saveViewMode on every call.
		plateListAdapter =  new SaveCardAdapter(getActivity(),entries,saveViewMode,new ThemeProfile(this,3));
		setListAdapter(plateListAdapter);
	}

	public final void refreshPlateList() {
		// Requires an attached activity and allPlateNames already created in onActivityCreated.
		String[] files = getActivity().fileList();
		Arrays.sort(files,new NameComparator(2));
		allPlateNames.clear();
		allPlateNames.add("");
		for (String file : files) {
			// 10 is the length of ".substrate", so "Alpha.substrate" becomes "Alpha".
			if (file.endsWith(".substrate")) allPlateNames.add(file.substring(0, file.length() - 10));
		}
		applyPlateFilter();
	}

	private String[] browserViewLabels() {
		return new String[]{getString(R.string.hydra_save_view_tiles),getString(R.string.hydra_save_view_small),getString(R.string.hydra_save_view_medium),getString(R.string.hydra_save_view_large),getString(R.string.hydra_save_view_extra_large)};
	}

	private int[] browserViewModes() {
		return new int[]{SaveCardAdapter.VIEW_TILES,SaveCardAdapter.VIEW_SMALL,SaveCardAdapter.VIEW_MEDIUM,SaveCardAdapter.VIEW_LARGE,SaveCardAdapter.VIEW_EXTRA_LARGE};
	}

	private String[] browserSortLabels() {
		return new String[]{getString(R.string.hydra_save_sort_name_az),getString(R.string.hydra_save_sort_name_za),getString(R.string.hydra_save_sort_newest),getString(R.string.hydra_save_sort_oldest)};
	}

	private int selectedBrowserViewIndex() {
		// Maps the stored mode constant to its label position; an unknown value resets the mode to
		// 0 and picks the first label.
		for (int i = 0; i < browserViewModes().length; i++) if (browserViewModes()[i] == saveViewMode) return i;
		saveViewMode = 0;
		return 0;
	}

	final void updateBrowserButtons() {
		if (viewButton != null) viewButton.setText(browserViewLabels()[selectedBrowserViewIndex()]);
		// Clamps the sort index to the label range: 7 shows label 3 and -1 shows label 0.
		if (sortButton != null) sortButton.setText(browserSortLabels()[Math.max(0, Math.min(saveSortMode, browserSortLabels().length - 1))]);
	}

	final void startSaveImportPicker() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/octet-stream");
		// The extra MIME types widen the picker beyond the generic octet-stream type; the result
		// returns to onActivityResult.
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/octet-stream","application/x-cell-lab-macro","application/x-cell-lab-macro-genome","application/x-cell-lab-macro-substrate"});
		try {
			startActivityForResult(intent, REQUEST_IMPORT_SAVE);
		} catch (ActivityNotFoundException e) {
			// Shown when no app can handle the open-document request.
			android.widget.Toast.makeText(getActivity(), R.string.hydra_save_import_picker_failed, android.widget.Toast.LENGTH_LONG).show();
		}
	}

	final void showViewModeMenu() {
		String[] labels = browserViewLabels();
		int[] modes = browserViewModes();
		int selected = selectedBrowserViewIndex();
		// The listener receives the modes array, parallel to the labels, with the current mode
		// pre-checked.
		new AlertDialog.Builder(getActivity()).setTitle(R.string.hydra_save_view_button).setSingleChoiceItems(labels, selected, new DialogActionListener(this,modes,6)).show();
	}

	final void showSortModeMenu() {
		String[] labels = browserSortLabels();
		new AlertDialog.Builder(getActivity()).setTitle(R.string.hydra_save_sort_button).setSingleChoiceItems(labels, saveSortMode, new PlateBrowserMenuListener(this,1)).show();
	}

	private final void sortNames(ArrayList<String> array) {
		Collections.sort(array, new FileSortComparator(this,2));
	}

	final boolean handlePlateLongClick(int selectedIndex) {
		// Passing a null parent skips row-to-plate scaling, so selectedIndex must already be a
		// plate index.
		return onItemLongClick(null, null, selectedIndex, 0L);
	}

	private void scrollToPlate(String plateName) {
		if (plateNames == null || plateName == null || getListView() == null) return;
		// Looks up the plate in the filtered list; index 7 with 3 columns scrolls to row 2.
		int targetIndex = plateNames.indexOf(plateName);
		if (targetIndex < 0) return;
		if (plateListAdapter instanceof SaveCardAdapter) {
			int columns = ((SaveCardAdapter) plateListAdapter).getColumnCount();
			if (columns > 1) targetIndex = Math.max(0, targetIndex / columns);
		}
		final ListView list = getListView();
		// Posted to the list so the scroll runs after it has handled the new adapter.
		list.post(new ListScrollRunnable(list,targetIndex,1));
	}

	final void openPlateAtIndex(int selectedIndex) {
		if(selectedIndex < 0 || selectedIndex >= plateNames.size()){
			return;
		}
		Intent intent = new Intent(getActivity(), LabActivity.class);
		boolean hasGene = false;
		// A new plate (index 0) needs at least one unlocked gene; existing plates open regardless.
		boolean[] challengeGenes = ChallengeManager.getUnlockedGenes(getActivity(), -1);
		for(boolean challengeGene : challengeGenes){
			if(challengeGene){
				hasGene = true;
				break;
			}
		}
		if(selectedIndex == 0 && !hasGene){
			Toast.makeText(getActivity(), "You currently do not have any genes available, finish a challenge first.", Toast.LENGTH_LONG).show();
		} else {
			// "old" is 1 for an existing plate and 0 for a new one, whose name is the empty
			// placeholder.
			intent.putExtra("old", selectedIndex != 0 ? 1 : 0);
			intent.putExtra("name", plateNames.get(selectedIndex));
			((DonationHost) getActivity()).playUiSound((short)4);
			// Started from the activity, so the REQUEST_LAB result goes to the activity, not this
			// fragment.
			getActivity().startActivityForResult(intent, MainMenuActivity.REQUEST_LAB);
		}
	}
}
