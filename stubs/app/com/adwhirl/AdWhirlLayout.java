/*
 * Stand-in for the AdWhirl ad SDK's banner view (the ad service can't be had here): a plain
 * banner that shows where the ad goes and the keywords it is targeted at.
 */
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

public class AdWhirlLayout extends TextView {

	public AdWhirlLayout(Activity context, String key) {
		super(context);
		setBackgroundColor(Color.rgb(255, 236, 150));
		setTextColor(Color.BLACK);
		setPadding(8, 8, 8, 8);
		setText(AdWhirlTargeting.keywords == null ? "Ad" : "Ad: " + AdWhirlTargeting.keywords);
	}
}
