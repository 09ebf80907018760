package com.welrarex.cell_lab_enzymeglv;

/**
 * Stand-in for the donation billing service, which can't be reached here. It answers unpaid: no
 * prices and nothing bought. Only a test's own call to {@link #setAnswer} gives it prices.
 */
public final class DonationBilling {
    private static String[] prices = null;
    /** How often the inventory was asked for. */
    public static int queryCount;

    /** The display prices of the donation options, or null when there are none. */
    public static String[] queryPrices() {
        queryCount++;
        return prices == null ? null : prices.clone();
    }

    /** For tests only: the prices the next queries answer. */
    public static void setAnswer(String[] displayPrices) {
        prices = displayPrices;
    }
}
