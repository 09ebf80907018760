/*
 * Plain mutable record of one gene's settings: two flags, short mode and routing codes, float
 * parameters, four channel and level pairs, a value range and a time window. It has no behaviour,
 * so callers read and write the public fields directly.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class ChannelGene {
    public boolean enabled = false;

    public boolean inverted = false;

    public short mode = 0;

    public short subMode = 0;

    public short source = 0;

    /**
     * Every channel field, here and in the four numbered pairs below, starts at 6, while every
     * level field starts at 0.
     */
    public short inputChannel = 6;

    public short inputLevel = 0;

    public short outputLevel = 0;

    public float threshold = 0.0F;

    public float gain = 0.0F;

    public float offset = 0.0F;

    public short firstChannel = 6;

    public short firstLevel = 0;

    public short secondChannel = 6;

    public short secondLevel = 0;

    public short thirdChannel = 6;

    public short thirdLevel = 0;

    public short fourthChannel = 6;

    public short fourthLevel = 0;

    public short outputMode = 0;

    public float minValue = 0.0F;

    public float maxValue = 0.0F;

    public int startTime = 0;

    public int endTime = 0;

    public short targetType = 0;

    public short targetMode = 0;

    public boolean locked = false;

    public ChannelGene() {
    }
}
