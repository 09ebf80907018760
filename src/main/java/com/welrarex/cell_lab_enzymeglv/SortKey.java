package com.welrarex.cell_lab_enzymeglv;

/**
 * Sort key ordered by the ratio {@code valueA / valueB}; closed keys sort
 * after open ones.
 */
public final class SortKey implements Comparable {
    public double valueA;
    public double valueB;
    public double valueC;
    public double valueD;
    public boolean closed;
    public boolean flagged;
    public int rank;

    /**
     * Two closed keys compare equal, and a closed key sorts after an open one.
     */
    public final int compareOrder(SortKey other) {
        if (closed && other.closed) {
            return 0;
        }
        if (closed) {
            return 1;
        }
        if (other.closed) {
            return -1;
        }
        // A negative product means the valueB signs differ. The key with positive valueB sorts
        // first.
        double negA = other.valueB * valueB;
        if (negA < 0) {
            if (valueB > 0) {
                return -1;
            }
            return 1;
        }
        // Cross-multiplied ratio comparison, avoiding division by valueB.
        double posA = other.valueB * valueA;
        double posB = valueB * other.valueA;
        if (posA > posB) {
            return -1;
        }
        return posA < posB ? 1 : 0;
    }

    @Override
    public final int compareTo(Object other) {
        return compareOrder((SortKey) other);
    }
}
