package com.welrarex.cell_lab_enzymeglv;

/** Mutable holder pairing an environment with three integer values. */
public final class EnvironmentSnapshot {
    /**
     * There is no constructor. environment is null and the counts are 0 until assigned.
     */
    public Environment environment;
    public int rows;
    public int cols;
    public int depth;
}
