/*
 * Two connection checks through ConnectivityManager: one for whichever network is active, and one
 * for a given network type such as ConnectivityManager.TYPE_WIFI.
 */
package com.belsanor.newsfeed.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

	/**
	 * True when the active network reports a connection; no active network counts as offline.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the network of this type is connected; a type the device lacks counts as offline.
	 */
	public static boolean isConnected(ConnectivityManager cm, int networkType) {
		NetworkInfo info = cm.getNetworkInfo(networkType);
		// Only the CONNECTED state counts, so CONNECTING or SUSPENDED give false.
		return info != null && info.getState() == NetworkInfo.State.CONNECTED;
	}
}
