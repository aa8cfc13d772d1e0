/*
 * Stand-in for the AdMob ad SDK's manager (the ad service can't be had here): it only keeps the
 * test devices it is given.
 */
package com.admob.android.ads;

public class AdManager {

	private static String[] testDevices;

	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}
}
