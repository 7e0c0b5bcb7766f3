package com.syterix.mylibbase.file;

import android.os.Environment;

public class StoragePathHelper {
	/**
	 * The root for the app's files: the shared external storage when it is mounted, else the data
	 * folder. Callers append File.separator and their package name.
	 */
	public static String getRootFilePath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return Environment.getDataDirectory().getAbsolutePath();
	}
}
