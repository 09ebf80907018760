/*
 * Builds the LabActivity launch for a new plate from the advanced dialog's fields. All five
 * numbers are parsed in one try block. Any unparsable field leaves maxCells at -1, so nothing
 * starts. The plate starts only when cells, radius, width and height are positive, foods is not
 * negative, and the chosen shape passes the fragment's minimum-size check. Boundary mode, terrain
 * type and terrain seed are fixed at 0.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

/**
 * ClickListener for PlateFreezerFragment's advanced new-plate dialog.
 */
public final class PlateCreateClickListener implements DialogInterface.OnClickListener {

    /* PlateFreezerFragment is used to check the plate size and to launch a plate on click. */
    public final PlateFreezerFragment fragment;

    /* References to the input-fields of the dialog-GUI. */
    public final EditText maxCellsField;
    public final EditText maxFoodsField;
    public final EditText radiusEdit;
    public final EditText plateWidthEdit;
    public final EditText plateHeightEdit;
    /**
     * Its selected position is sent as the plate shape.
     */
    public final Spinner shapeSpinner;

    public PlateCreateClickListener(PlateFreezerFragment fragment, EditText maxCellsField, EditText maxFoodsField, EditText radiusEdit, EditText plateWidthEdit, EditText plateHeightEdit, Spinner shapeSpinner) {
        this.fragment = fragment;

        this.maxCellsField = maxCellsField;
        this.maxFoodsField = maxFoodsField;
        this.radiusEdit = radiusEdit;
        this.plateWidthEdit = plateWidthEdit;
        this.plateHeightEdit = plateHeightEdit;
        this.shapeSpinner = shapeSpinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The intent is built before any check but is started only when all of them pass.
        final Intent i = new Intent(fragment.getActivity(), LabActivity.class);
        i.putExtra("old", false); // A new plate has been requested.
        i.putExtra("name", ""); // Send in no save file name.

        /* Convert the entered strings into number types. */
        int maxCells = -1;
        int maxFoods = 0;
        double radius = 0.0;
        double width = 0.0;
        double height = 0.0;
        // Parsing stops at the first bad field. The catch sets maxCells to -1, which alone fails
        // the check below. For example, width "abc" leaves maxCells at -1.
        try {
            maxCells = Integer.parseInt(maxCellsField.getText().toString());
            maxFoods = Integer.parseInt(maxFoodsField.getText().toString());
            radius = Double.parseDouble(radiusEdit.getText().toString());
            width = Double.parseDouble(plateWidthEdit.getText().toString());
            height = Double.parseDouble(plateHeightEdit.getText().toString());
        } catch (NumberFormatException e) {
            maxCells = -1;
            radius = 0.0;
            width = 0.0;
            maxFoods = 0;
        }

        // For example, 100 cells, 0 foods, radius 2.5, width 10 and height 10 pass. Zero foods is
        // allowed, zero cells is not. Failing values do nothing and show no message.
        if (maxCells > 0 && radius > 0.0 && maxFoods >= 0 && width > 0.0 && height > 0.0) {

            int shape = shapeSpinner.getSelectedItemPosition();

            // A plate that is too small shows a long toast and returns without starting.
            if (fragment.advancedPlateSizeTooSmall(shape, radius, width, height)) {
                Toast toast = Toast.makeText(fragment.getActivity(), fragment.getString(R.string.advanced_settings_min_size_warning), Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            i.putExtra("maxCells", maxCells);
            i.putExtra("maxFoods", maxFoods);
            i.putExtra("radius", radius);

            i.putExtra("plateShape", shape);
            i.putExtra("plateBoundaryMode", 0);
            i.putExtra("internalTerrainType", 0);
            i.putExtra("internalTerrainSeed", 0);

            i.putExtra("plateWidth", width);
            i.putExtra("plateHeight", height);

            // Started from the activity with REQUEST_LAB, so the result goes to the activity
            // rather than to the fragment.
            fragment.getActivity().startActivityForResult(i, MainMenuActivity.REQUEST_LAB);
        }
    }
}
