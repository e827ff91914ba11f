// Stand-in for the AdMob SDK's banner view: it logs what it is asked and shows no ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private static final String TAG = "AdMob";

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd");
	}

	public void stopLoading() {
		Log.i(TAG, "stopLoading");
	}
}
