/*
 * Base for editor rows: a subclass builds its RelativeLayout in createView and syncs it to the
 * model in refreshView. The constructor fixes the descriptive fields, while tip, label and rowView
 * stay mutable for subclasses to fill.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class LaneRow {
	public final CellType cellType;
	public final int laneIndex;
	public final String title;
	public final String tipText;
	public final int unusedInt;
	public String tip;
	public TextView label = null;
	public RelativeLayout rowView;

	public abstract RelativeLayout createView();

	public abstract void refreshView();

	public LaneRow(String title, String tip, int laneIndex, CellType cellType, int unusedInt) {
		this.cellType = cellType;
		this.laneIndex = laneIndex;
		this.title = title;
		this.tipText = tip;
		this.unusedInt = unusedInt;
	}
}
