/*
 * Plain mutable record of one available update, passed to the download task.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class UpdateInfo {
	public int versionCode;
	public String title;
	public String message;
	public String downloadUrl;
	public String fileName;
	public String hash;
}
