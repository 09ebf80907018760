/*
 * Maps each CellType ordinal to a small case number, filled once when the class loads: eleven
 * listed ordinals get 1 through 11, and every other ordinal keeps the array default 0.
 */
package com.welrarex.cell_lab_enzymeglv;

/**
 * Switch table from cell type ordinals to case labels.
 **/
public abstract class CellTypeOrdinalMap {
  /**
   * Indexed by ordinal, so a type t reads ordinalMap[t.ordinal()], and 0 means the type has no
   * label.
   */
  public static final int[] ordinalMap = new int[CellType.values().length];
  static {
    // Each store has its own try, so a NoSuchFieldError in one still lets the later stores run.
    try {
      ordinalMap[1] = 1;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      ordinalMap[15] = 2;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      ordinalMap[12] = 3;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      ordinalMap[9] = 4;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      ordinalMap[2] = 5;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      ordinalMap[6] = 6;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      ordinalMap[16] = 7;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      ordinalMap[13] = 8;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      ordinalMap[7] = 9;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      ordinalMap[17] = 10;
    } catch (NoSuchFieldError ignore) {
    }
    try {
      ordinalMap[14] = 11;
    } catch (NoSuchFieldError ignore) {
    }
  }
}
