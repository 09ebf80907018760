package com.welrarex.cell_lab_enzymeglv;

/**
 * Catalogue entries that are listed in a fixed order rather than by name. NameComparator kinds
 * from 3 up sort them by sortOrder.
 */
public final class ItemCatalog {

    public static final class Entry {
        public final int sortOrder;

        public Entry(int sortOrder) {
            this.sortOrder = sortOrder;
        }
    }
}
