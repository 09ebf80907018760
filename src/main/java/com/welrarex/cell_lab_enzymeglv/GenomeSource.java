/*
 * Declares one method that supplies an array of genes for the microscope selection.
 */
package com.welrarex.cell_lab_enzymeglv;

public interface GenomeSource {
	Gene[] getSelectedGenomeFromMicroscope();
}
