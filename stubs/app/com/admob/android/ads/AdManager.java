/*
 * Stand-in for the AdMob ad SDK's manager (the ad service can't be had here): there are no real
 * ads, so the test devices it is given change nothing.
 */
package com.admob.android.ads;

public class AdManager {

	public static void setTestDevices(String[] devices) {
	}
}
