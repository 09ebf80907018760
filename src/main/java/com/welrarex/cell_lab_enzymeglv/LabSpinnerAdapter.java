/*
 * Adapts string or integer rows for Android spinners and lists, in one of two modes fixed by the
 * constructor. In mode 0, each row shows labels[position] in the typeface named by
 * values[position], in both the closed and the drop-down views. In mode 1, values hold tool ids
 * and the labels field holds the LabActivity. The closed view then shows the tool's name with its
 * icon, while the drop-down view keeps ArrayAdapter's default rendering.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class LabSpinnerAdapter extends ArrayAdapter {
    // 0: font family spinner, 1: tool list with icons
    public final int mode;
    public final Object[] values;
    public final Object labels;

    /**
     * The array passed to super decides the row count, so families and labels need at least that
     * many entries. families becomes values (font family names) and labels the displayed text.
     */
    public LabSpinnerAdapter(LabActivity activity, String[] rows, String[] families, String[] labels) {
        super(activity, android.R.layout.simple_spinner_dropdown_item, rows);
        this.mode = 0;
        this.values = families;
        this.labels = labels;
    }

    /**
     * In this mode the labels field stores the activity, not text, and getView casts it back to
     * LabActivity to look up tool names, icons and dp sizes. The rows array sets the row count, so
     * values must be at least as long as rows.
     */
    public LabSpinnerAdapter(LabActivity activity, LabActivity context, Integer[] rows, Integer[] values) {
        super(context, android.R.layout.simple_list_item_1, rows);
        this.mode = 1;
        this.labels = activity;
        this.values = values;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        switch (this.mode) {
            case 0: {
                View view = super.getView(position, convertView, parent);
                // The instanceof check skips the styling when the layout's root is not a TextView,
                // leaving the row as super built it.
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTypeface(Typeface.create(((String[]) this.values)[position], Typeface.NORMAL));
                    textView.setText(((String[]) this.labels)[position]);
                }
                return view;
            }
            default: {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                int toolId = ((Integer[]) this.values)[position].intValue();
                LabActivity activity = (LabActivity) this.labels;
                int icon = activity.getToolIconResource(toolId);
                textView.setText(" " + activity.getToolName(((Integer[]) this.values)[position].intValue()));
                // The icon gets explicit 30 dp square bounds because setCompoundDrawables draws a
                // drawable at the bounds already set on it, not at its intrinsic size.
                Drawable drawable = activity.getResources().getDrawable(icon);
                int size = activity.dp(30.0f);
                drawable.setBounds(0, 0, size, size);
                textView.setCompoundDrawables(drawable, null, null, null);
                textView.setCompoundDrawablePadding(activity.dp(8.0f));
                return view;
            }
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        switch (this.mode) {
            case 0: {
                View view = super.getDropDownView(position, convertView, parent);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTypeface(Typeface.create(((String[]) this.values)[position], Typeface.NORMAL));
                    textView.setText(((String[]) this.labels)[position]);
                }
                return view;
            }
            default: {
                return super.getDropDownView(position, convertView, parent);
            }
        }
    }
}
