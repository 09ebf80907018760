/*
 * Orders objects either as strings ignoring case or as catalog entries by sortOrder, depending on
 * kind; the caller must pass elements of the matching type.
 */
package com.welrarex.cell_lab_enzymeglv;

import java.util.Comparator;

// Kinds 0-2 compare strings ignoring case; otherwise catalog entries by sort order.
public final class NameComparator implements Comparator<Object> {

    public final int kind;

    public NameComparator(int kind) { this.kind = kind; }
    @Override public final int compare(Object lhsE, Object rhsE) {
        switch (kind) {
            case 0 -> { return ((String) lhsE).compareToIgnoreCase((String) rhsE); }
            case 1 -> { return ((String) lhsE).compareToIgnoreCase((String) rhsE); }
            case 2 -> { return ((String) lhsE).compareToIgnoreCase((String) rhsE); }
            // Subtracts the sort orders, so lower orders come first; for example, sortOrder 3
            // against 7 gives -4.
            default -> { ItemCatalog.Entry lhs = (ItemCatalog.Entry) lhsE; ItemCatalog.Entry rhs = (ItemCatalog.Entry) rhsE; return lhs.sortOrder - rhs.sortOrder; }
        }
    }
}
