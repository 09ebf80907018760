package com.welrarex.cell_lab_enzymeglv;

/**
 * One row of the genome editor's cell type dropdown: the label, the cell type and, when the row
 * opens a new section of the list, the section header (null for none).
 */
public final class CellTypeEntry {
    public CharSequence label;
    public CellType cellType;
    public CharSequence sectionHeader;

    public CellTypeEntry() {
    }
}
