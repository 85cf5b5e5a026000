/*
 * Stand-in for the camera device and its OpenCV view (see README). Whoever plays the camera hands
 * RGBA frames to deliverFrame; while the view is enabled they go to the listener, and what it
 * returns is what a phone would draw.
 */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Mat;

public class CameraBridgeViewBase extends View {

	public interface CvCameraViewListener {
		void onCameraViewStarted(int width, int height);

		void onCameraViewStopped();

		Mat onCameraFrame(Mat inputFrame);
	}

	private CvCameraViewListener mListener;
	private boolean mEnabled = false;
	private boolean mStarted = false;

	public CameraBridgeViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCvCameraViewListener(CvCameraViewListener listener) {
		mListener = listener;
	}

	public void enableView() {
		mEnabled = true;
	}

	public void disableView() {
		mEnabled = false;
		if (mStarted) {
			mStarted = false;
			mListener.onCameraViewStopped();
		}
	}

	/** Returns the frame to draw, or null when the view is not enabled. */
	public Mat deliverFrame(Mat rgba) {
		if (!mEnabled)
			return null;
		if (!mStarted) {
			mStarted = true;
			mListener.onCameraViewStarted(rgba.width(), rgba.height());
		}
		return mListener.onCameraFrame(rgba);
	}
}
