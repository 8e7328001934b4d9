// Stand-in for the Mobile Ads SDK's banner view, which no reachable registry serves: a plain
// View that the layout inflates; loadAd asks no ad service and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	/**
	 * Unlike the SDK's AdView, reads no ad size or unit attributes.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
