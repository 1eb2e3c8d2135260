/*
 * Stand-in for the P2P/utility library the app links (network helper): a small real replacement.
 */
package com.lib.nuuolink.android.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** Wi-Fi helpers. */
public class WifiUtils {

	/** The MAC address the Wi-Fi service reports, "" when there is none. */
	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}
}
