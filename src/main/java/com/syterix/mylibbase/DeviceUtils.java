package com.syterix.mylibbase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.net.NetworkInterface;

/**
 * Device identifiers. The application context is given once at start.
 */
public class DeviceUtils {
	private static Context context;

	public DeviceUtils(Context appContext) {
		context = appContext;
	}

	/**
	 * The WLAN MAC address as "aa:bb:cc:dd:ee:ff": from the wlan0 interface, else from the Wi-Fi
	 * service. Null when neither can tell it.
	 */
	@SuppressLint({"HardwareIds", "MissingPermission"})
	public static String getWLANMACAddress() {
		try {
			NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			byte[] mac = wlan != null ? wlan.getHardwareAddress() : null;
			if (mac != null && mac.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02x", b & 0xFF));
				}
				return sb.toString();
			}
			if (context != null) {
				WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wifi != null && wifi.getConnectionInfo() != null) {
					return wifi.getConnectionInfo().getMacAddress();
				}
			}
		} catch (Exception e) {
			// no address
		}
		return null;
	}

	@SuppressLint("HardwareIds")
	public static String getDeviceId(Context context) {
		return context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
	}
}
