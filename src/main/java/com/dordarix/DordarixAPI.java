package com.dordarix;

/**
 * Settings of the DordaRix server API.
 */
public class DordarixAPI {

	/**
	 * Shows the ad banner at the top of the tab screens.
	 */
	public static final boolean SHOW_ADS = true;

	/**
	 * The server's address, used when the default preferences hold no "server" setting.
	 */
	public static final String SERVER = "https://www.companydirectory.example";

	/**
	 * Default SharedPreferences key of the server's base URL, such as http://127.0.0.1:8080.
	 */
	public static final String SERVER_SETTING = "server";

}
