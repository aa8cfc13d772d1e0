/*
 * Stand-in for the AdWhirl ad SDK's targeting: keeps the keywords that the next banner is
 * targeted at.
 */
package com.adwhirl;

public class AdWhirlTargeting {

	static String keywords;

	public static void setKeywords(String keywords) {
		AdWhirlTargeting.keywords = keywords;
	}
}
