/*
 * Stand-in for the sign-in SDK's session events (the sign-in service can't be had here): the
 * app tells it that a logout finished, and no listener is registered with it.
 */
package com.dordarix.facebook;

public class SessionEvents {

	public static void onLogoutFinish() {
	}
}
