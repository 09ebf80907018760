/*
 * Empty abstract class that declares no fields or methods.
 */
package com.welrarex.cell_lab_enzymeglv;

public abstract class AbstractPlaceholder {
}
