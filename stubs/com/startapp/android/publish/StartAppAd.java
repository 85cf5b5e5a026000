/*
 * Stand-in for the ad service's StartAppAd (see README): it shows no ad. Only the members the app
 * calls are here.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

	public StartAppAd(Context context) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onBackPressed() {
	}
}
