/*
 * Pairs an Environment, created once and never replaced, with a mutable modified flag.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class EnvironmentHolder {
	public boolean modified;
	public final Environment environment = new Environment();
}
