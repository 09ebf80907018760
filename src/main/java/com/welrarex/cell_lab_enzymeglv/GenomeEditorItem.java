/*
 * A GeneSliderRow preset that passes the fixed values 78, false, 0.0f and 0.0f for the last four
 * parameters.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class GenomeEditorItem extends GeneSliderRow
{
	public GenomeEditorItem (GenomeEditorFragment fragment, String title, String info, int gene, CellType previewType, int drawFlags)
	{
		super(fragment, title, info, gene, previewType, drawFlags, 78, false, 0.0f, 0.0f);
	}
}
