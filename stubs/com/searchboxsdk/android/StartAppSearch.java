/*
 * Stand-in for the ad service's search box (see README): it shows no search box. Only the members
 * the app calls are here.
 */
package com.searchboxsdk.android;

import android.app.Activity;

public class StartAppSearch {

	public static void init(Activity activity) {
	}

	public static void showSearchBox(Activity activity) {
	}
}
