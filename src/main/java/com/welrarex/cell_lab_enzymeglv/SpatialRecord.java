/*
 * Mutable record holding two short codes and a three-component float position.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class SpatialRecord {
    public short typeCode;
    public short subtypeCode;
    public float posX;
    public float posY;
    public float posZ;
}
