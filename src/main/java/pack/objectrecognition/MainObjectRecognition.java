/*
 * Runs the live camera search for the reference object chosen in GalleryActivity. After OpenCV
 * loads, the loader callback takes the ObjectRecognitionManager out of SingletonParametersBridge,
 * sets the scene feature count and enables the camera. For each frame, onCameraFrame crops the
 * grayscale image to a square around the centre whose half-side comes from the seek bar. It
 * extracts SCENE_MODE features and lets the manager match them, filling a keypoint list and a
 * point list. Matched points are shifted back to full-frame coordinates and drawn, and FPS and
 * match counts are posted to text views, since frames arrive on the camera bridge's thread.
 */
package pack.objectrecognition;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.searchboxsdk.android.StartAppSearch;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.features2d.KeyPoint;
import org.opencv.imgproc.Imgproc;

import pack.objectrecognitionFree.R;

@SuppressLint("NewApi")
public class MainObjectRecognition extends Activity implements
		CameraBridgeViewBase.CvCameraViewListener {

	private static final String TAG = "OCVSample::Activity";

	private ObjectRecognitionManager obj_rec;
	private CameraBridgeViewBase mOpenCvCameraView;
	private boolean firstStart = true;
	private List<Point> listPointScene;

	private List<KeyPoint> listGoodKeyPointsScene;
	/**
	 * Good-match count of the previous frame, compared with the current one before the label is
	 * updated.
	 */
	private int previousGoodKeyPoints = 0;
	private Mat mSceneGray;
	private Mat mSceneRgba;
	private Mat mMatViewFinder;
	private MenuItem mItemViewFinderSize;
	private Scalar colorGreen;
	private Scalar colorRed;
	private Scalar colorWhite;
	private Scalar colorBlue;
	private Point center;
	private SingletonParametersBridge bridge;
	private TextView tFPS;
	private TextView tGoodMatches;
	private SeekBar viewFinderSeekBar;
	private int viewFinderRadius;
	private ImageButton buttonCloseViewFinderSeekBar;

	// FPS
	private long timeNowFPS = 0;
	/**
	 * Length in milliseconds of one FPS measuring window.
	 */
	private long repeatTimeFPS = 1000;
	private int previousFPS = 0;
	private int FPS = 0;
	/**
	 * A frame needs more good keypoints than this to turn the viewfinder green and get the median
	 * marker.
	 */
	private int threshold = 35;
	private String pathFile;
	/**
	 * Passed to the manager with setNFeatures before the first scene frame, replacing whatever
	 * count the gallery side used.
	 */
	private int nFeaturesScene = 800;

	private StartAppAd startAppAd = new StartAppAd(this);
	public MainObjectRecognition() {
		Log.i(TAG, "Instantiated new " + this.getClass());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		StartAppSearch.init(this);
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main_object_recognition);

		// The Intent must carry the pathFile extra that GalleryActivity puts; here it is only
		// logged.
		pathFile = new String(getIntent().getExtras().getString("pathFile"));
		Log.i("PFILE", "Path File Caricato--->" + pathFile);

		mOpenCvCameraView = findViewById(R.id.object_recognition_activity_surface_view);
		mOpenCvCameraView.setCvCameraViewListener(this);
	}

	@Override
	public void onPause() {
		// The camera is stopped on every pause; the loader callback re-enables it on resume.
		if (mOpenCvCameraView != null)
			mOpenCvCameraView.disableView();
		super.onPause();
		startAppAd.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
		// Load an opencv java library
		OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_3, this,
				mLoaderCallback);

	}

	public void onDestroy() {
		super.onDestroy();
		if (mOpenCvCameraView != null)
			mOpenCvCameraView.disableView();
		// The reference features are kept across pauses, so the camera still finds the object.
		if (obj_rec != null)
			obj_rec.releaseResources();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("Menu", "called onCreateOptionsMenu");

		// viewFinderSeekBar is looked up in onCameraViewStarted, so this relies on the camera view
		// having started before the menu is built.
		viewFinderSeekBar.setVisibility(View.GONE);

		mItemViewFinderSize = menu.add("Dimensione Mirino");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("Menu", "called onOptionsItemSelected; selected item: " + item);

		// The item is found by identity with the one kept in onCreateOptionsMenu.
		if (item == mItemViewFinderSize) {
			viewFinderSeekBar.setVisibility(View.VISIBLE);
			buttonCloseViewFinderSeekBar.setVisibility(View.VISIBLE);
		}

		return true;
	}

	public void onCameraViewStarted(int width, int height) {

		// Buffers match the camera size; CV_8UC4 fits the RGBA frames copied in each frame.
		mSceneRgba = new Mat(height, width, CvType.CV_8UC4);
		mSceneGray = new Mat(height, width, CvType.CV_8UC1);
		mMatViewFinder = new Mat(height, width, CvType.CV_8UC1);

		center = new Point((double) width / 2, (double) height / 2);
		viewFinderSeekBar = findViewById(R.id.seekBar1);
		viewFinderSeekBar.setVisibility(View.GONE);

		// Default half-side is height/2 - 100; with a 480-px-high frame that is 140, on a bar
		// whose maximum of 240 keeps the crop inside the frame vertically.
		viewFinderRadius = height / 2 - 100;
		viewFinderSeekBar.setMax(height / 2);
		viewFinderSeekBar.setProgress(height / 2 - 100);

	}

	public void onCameraViewStopped() {
		mSceneRgba.release();
		mSceneGray.release();
		mMatViewFinder.release();

	}

	public Mat onCameraFrame(Mat inputFrame) {

		// Drawing happens on this copy, which is also the Mat returned for display.
		inputFrame.copyTo(mSceneRgba);

		Imgproc.cvtColor(mSceneRgba, mSceneGray, Imgproc.COLOR_RGBA2GRAY);
		Log.i("DimFrameVideo", "Dimensione Frame:" + mSceneRgba.rows() + "x"
				+ mSceneRgba.cols());
		// conteggio FPS
		FPScount();
		// Read on every frame, so moving the bar resizes the crop and the ring at once.
		viewFinderRadius = viewFinderSeekBar.getProgress();
		drawViewFinder(center, viewFinderRadius, colorWhite, 2);

		// riduci l´area della scena presa in input
		mMatViewFinder.release();
		mMatViewFinder = makeSubMatrix(mSceneGray);

		obj_rec.findFeaturesWithDescriptors(mMatViewFinder,
				ObjectRecognitionManager.SCENE_MODE);

		// On true, the manager has filled both lists for this frame; both are cleared later so the
		// next call starts empty.
		if (obj_rec.makeMatchProcessing(listGoodKeyPointsScene, listPointScene)) {

			// disegna i punti nel´immagine
			drawPoints(mSceneRgba, listPointScene);

			// For example 40 good keypoints exceed 35, giving a thick green ring plus a 100-px
			// blue ring at the points' median.
			if (listGoodKeyPointsScene.size() > threshold) {
				// modifica colore del mirino se molto vicino
				drawViewFinder(center, viewFinderRadius, colorGreen, 5);
				// nuovo mirino sulla posizione mediana dei punti
				drawViewFinder(medianPosition(listPointScene), 100, colorBlue, 2);

			}

			listPointScene.clear();

		}
		// disegna un indicatore con il numero di keypoints trovati
		if (previousGoodKeyPoints - listGoodKeyPointsScene.size() < 10) {
			final int goodMatches = listGoodKeyPointsScene.size();
			tGoodMatches.post(new Runnable() {
				public void run() {
					tGoodMatches.setText("KeyPoints GoodMatches :: "
							+ goodMatches);

				}
			});
		}
		previousGoodKeyPoints = listGoodKeyPointsScene.size();
		listGoodKeyPointsScene.clear();

		// The listener is set again on every frame; it hides the bar and the close button that the
		// menu item showed.
		buttonCloseViewFinderSeekBar
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewFinderSeekBar.setVisibility(View.GONE);
						buttonCloseViewFinderSeekBar.setVisibility(View.GONE);

					}
				});

		return mSceneRgba;
	}

	/**
	 * Counts frames; once repeatTimeFPS has elapsed, FPS-1 is reported because the frame closing
	 * the window is counted again as the first of the next (FPS = 1). A drop of 3 or more is not
	 * shown (20 then 16), nor is a zero.
	 */
	private void FPScount() {
		FPS++;
		if ((System.currentTimeMillis() - timeNowFPS) >= repeatTimeFPS) {

			if ((previousFPS - FPS < 3)) {
				Log.i("FPS", "FPS ----->" + (FPS - 1));
				final int framesPerSecond = FPS - 1;
				tFPS.post(new Runnable() {
					public void run() {
						if (framesPerSecond != 0)
							tFPS.setText(framesPerSecond + " FPS");

					}
				});

			}
			previousFPS = FPS;
			FPS = 1;
			timeNowFPS = System.currentTimeMillis();

		}

	}

	/**
	 * Each axis is sorted on its own, so the result may not be one of the input points; an even
	 * count averages the middle two, as x values 10, 20, 30, 40 give 25.
	 */
	private Point medianPosition(List<Point> listPoint) {

		List<Double> posX = new ArrayList<Double>();
		List<Double> posY = new ArrayList<Double>();
		for (int i = 0; i < listPoint.size(); i++) {

			posX.add(listPoint.get(i).x);
			posY.add(listPoint.get(i).y);

		}

		Collections.sort(posX);
		Collections.sort(posY);

		double medianX = 0, medianY = 0;

		// CALCOLO DELLA MEDIANA SUGLI ASSI
		int iMedian = posX.size() / 2;
		if (posX.size() % 2 != 0)
			medianX = posX.get(iMedian);
		else
			medianX = (posX.get(iMedian - 1) + posX.get(iMedian)) / 2;

		iMedian = posY.size() / 2;
		if (posY.size() % 2 != 0)
			medianY = posY.get(iMedian);
		else
			medianY = (posY.get(iMedian - 1) + posY.get(iMedian)) / 2;

		return new Point(medianX, medianY);
	}

	private void drawPoints(Mat mInput, List<Point> listPoint) {

		// Maps crop coordinates back to the frame: 640x480 with radius 140 gives offsets of 180
		// and 100. Points are overwritten in place before drawing.
		int verticalOffset = (mInput.height() / 2 - viewFinderRadius);
		int horizontalOffset = (mInput.width() / 2 - viewFinderRadius);

		for (int i = 0; i < listPoint.size(); i++) {
			Point newPoint = new Point(horizontalOffset + listPoint.get(i).x,
					listPoint.get(i).y + verticalOffset);

			listPoint.set(i, newPoint);
			Core.circle(mInput, listPoint.get(i), 3, colorRed);

		}
	}

	/**
	 * Draws the outer ring plus an 8-px dot at the centre, both on mSceneRgba.
	 */
	private void drawViewFinder(Point center, int radius, Scalar color,
			int thickness) {
		Core.circle(mSceneRgba, center, radius, color, thickness);
		Core.circle(mSceneRgba, center, 8, color, thickness);

	}

	/**
	 * Rows run from offset to height-offset, a span of 2*radius: 480 high with radius 140 gives
	 * rows 100 to 380 and, at 640 wide, columns 180 to 460.
	 */
	private Mat makeSubMatrix(Mat mInput) {
		int verticalOffset = (mInput.height() / 2 - viewFinderRadius);
		int horizontalOffset = (mInput.width() / 2 - viewFinderRadius);

		return mInput.submat(verticalOffset, mInput.height() - verticalOffset,
				horizontalOffset, mInput.width() - horizontalOffset);
	}

	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
			case LoaderCallbackInterface.SUCCESS: {
				Log.i(TAG, "OpenCV loaded successfully");

				if (firstStart) {
					bridge = SingletonParametersBridge.getInstance();
					// Removing the key leaves the bridge without a reference once this activity
					// owns the manager.
					obj_rec = bridge.getParameter("manager_obj_rec");
					bridge.removeParameter("manager_obj_rec");
					obj_rec.setNFeatures(nFeaturesScene);

					listGoodKeyPointsScene = new ArrayList<KeyPoint>();
					listPointScene = new ArrayList<Point>();
					colorGreen = new Scalar(0, 255, 0);
					// These colours are in RGBA order because they draw on the RGBA frame, unlike
					// the BGR red used in GalleryActivity.
					colorRed = new Scalar(255, 0, 0);
					colorWhite = new Scalar(255, 255, 255);
					colorBlue = new Scalar(0, 0, 255);

					tFPS = findViewById(R.id.textViewFPS);
					tGoodMatches = findViewById(R.id.textViewGoodMatches);
					buttonCloseViewFinderSeekBar = findViewById(R.id.imageButtonClose);
					buttonCloseViewFinderSeekBar.setVisibility(View.GONE);

					// The extra 500 ms makes the first FPS window 1.5 s long.
					timeNowFPS = System.currentTimeMillis() + 500;
					firstStart = false;
				}
				// onPause disabled the camera, so every resume starts it again.
				mOpenCvCameraView.enableView();

			}
				break;
			default: {
				super.onManagerConnected(status);
			}
				break;
			}
		}
	};
}
