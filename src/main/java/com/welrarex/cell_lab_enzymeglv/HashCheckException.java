/*
 * Marker exception that UpdateDownloadTask reports with a hash-failure toast.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class HashCheckException extends Exception {
}
