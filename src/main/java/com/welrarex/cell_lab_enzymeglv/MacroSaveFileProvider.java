/*
 * Returns custom MIME types for names ending in .genome or .substrate, ignoring case. Every other
 * URI, including null, goes to the superclass.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.net.Uri;

import files.FileUris;

import java.util.Locale;

public final class MacroSaveFileProvider extends FileUris {
	@Override
	public final String getType(Uri uri) {
		String name = uri == null ? null : uri.getLastPathSegment();
		if (name != null) {
			// Locale.US keeps lowercasing independent of the device locale.
			String lower = name.toLowerCase(Locale.US);
			if (lower.endsWith(".genome")) {
				return "application/x-cell-lab-macro-genome";
			}
			if (lower.endsWith(".substrate")) {
				return "application/x-cell-lab-macro-substrate";
			}
		}
		return super.getType(uri);
	}
}
