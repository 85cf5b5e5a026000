/*
 * Stand-in for OpenCV Manager's base callback (see README): a failure status is logged and ends
 * the activity, which cannot work without OpenCV.
 */
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
	protected Context mAppContext;

	public BaseLoaderCallback(Context appContext) {
		mAppContext = appContext;
	}

	public void onManagerConnected(int status) {
		if (status != SUCCESS) {
			Log.e("OpenCVLoader", "OpenCV initialization failed, status " + status);
			if (mAppContext instanceof Activity)
				((Activity) mAppContext).finish();
		}
	}
}
