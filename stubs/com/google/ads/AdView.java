/*
 * Stand-in for the ad SDK's AdView: it can be placed in a layout, and loadAd shows a plain
 * placeholder banner instead of fetching an advert.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setText("Advert");
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}
}
