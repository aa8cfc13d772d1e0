/*
 * Holds the application's package name as a shared constant.
 */
package com.dordarix;

public class Constants {
	
	public static final String APP_PACKAGE_NAME = "com.dordarix";
	
}
