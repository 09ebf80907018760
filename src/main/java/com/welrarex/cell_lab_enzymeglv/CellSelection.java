/*
 * Declares a single callback that receives a gene index chosen from a preview.
 */
package com.welrarex.cell_lab_enzymeglv;

public interface CellSelection {
	void selectGeneFromPreview(int geneIndex);
}
