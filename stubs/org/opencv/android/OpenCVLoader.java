/*
 * Stand-in for OpenCV Manager, the separate app that loads OpenCV on a phone (see README): here
 * the native library of the OpenCV package is loaded once, in this process.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
	public static final String OPENCV_VERSION_2_4_3 = "2.4.3";

	private static boolean loaded = false;

	/** Loads the library once and reports SUCCESS, or INIT_FAILED when it cannot be loaded. */
	public static boolean initAsync(String version, Context appContext,
			LoaderCallbackInterface callback) {
		if (!loaded) {
			try {
				nu.pattern.OpenCV.loadLocally();
				loaded = true;
			} catch (Throwable e) {
				Log.e("OpenCVLoader", "Cannot load OpenCV " + version, e);
			}
		}
		callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS
				: LoaderCallbackInterface.INIT_FAILED);
		return loaded;
	}
}
