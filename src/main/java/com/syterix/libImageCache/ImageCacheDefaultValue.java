/*
 * Holds the storage limits and validity period, each with a built-in default that stored settings
 * can replace.
 */
package com.syterix.libImageCache;

import android.content.Context;

import com.syterix.mylibbase.MySysData;

class ImageCacheDefaultValue {
	public static String SP_MaxStorageForSDCard = "com.syterix.libImageCache.ImageCacheDefaultValue.MaxStorageForSDCard";
	public static String SP_MaxStorageForMemory = "com.syterix.libImageCache.ImageCacheDefaultValue.MaxStorageForMemory";
	public static String SP_PeriodOfValidity = "com.syterix.libImageCache.ImageCacheDefaultValue.PeriodOfValidity";

    //default values
    public static long MaxStorageForSDCard = 250 * 1024 * 1024;
    public static long MaxStorageForMemory = 5 * 1024 * 1024;
    public static long PeriodOfValidity = 1 * 24 * 60 * 60 * 1000;

	public static void setMaxStorageForSDCard(long maxStorageForSDCard) {
		MaxStorageForSDCard = maxStorageForSDCard;
	}

	public static void setMaxStorageForMemory(long maxStorageForMemory) {
		MaxStorageForMemory = maxStorageForMemory;
	}

	public static void setPeriodOfValidity(long periodOfValidity) {
		PeriodOfValidity = periodOfValidity;
	}

	/**
	 * Reads each stored value, falling back to the current one; a null context leaves all three
	 * unchanged.
	 */
	public static void getSettingValue(Context context) {
		if (context != null) {
			MySysData sp = new MySysData(context, "default_data");
			setMaxStorageForSDCard(sp.getLong(SP_MaxStorageForSDCard, MaxStorageForSDCard));
			setMaxStorageForMemory(sp.getLong(SP_MaxStorageForMemory, MaxStorageForMemory));
			setPeriodOfValidity(sp.getLong(SP_PeriodOfValidity, PeriodOfValidity));
		}
	}
}
