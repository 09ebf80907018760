/*
 * Immutable pairing of an integer id with its label text.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class IdLabelPair {
	public final int id;
	public final String label;

	public IdLabelPair(int id, String label) {
		this.id = id;
		this.label = label;
	}
}
