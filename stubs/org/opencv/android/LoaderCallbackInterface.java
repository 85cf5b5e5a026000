/*
 * Stand-in for OpenCV Manager's callback interface (see README): the statuses OpenCVLoader reports.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
	int SUCCESS = 0;
	int INIT_FAILED = 0xff;

	void onManagerConnected(int status);
}
