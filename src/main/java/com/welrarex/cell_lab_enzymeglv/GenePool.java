package com.welrarex.cell_lab_enzymeglv;

/**
 * The gene-pool entries, one per cell type, in ordinal order, so ENTRIES.length equals the length
 * of Environment.enabledFlags.
 */
public final class GenePool {
    public static final CellType[] ENTRIES = CellType.values();
}
