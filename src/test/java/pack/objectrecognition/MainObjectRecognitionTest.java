/*
 * Tests the camera screen. Setup goes through the real gallery flow with TestPictures.goVideo on a
 * 240x240 texture. That flow leaves the manager in SingletonParametersBridge and gives back the
 * intent used to build MainObjectRecognition. Frames go in through the view's deliverFrame, which
 * passes them to the activity's listener only while the view is enabled and returns the frame as
 * drawn, or null otherwise. Text views change through work the frame posts to the main looper, so
 * text() idles the looper before reading them.
 */
package pack.objectrecognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import pack.objectrecognitionFree.R;

@RunWith(RobolectricTestRunner.class)
public class MainObjectRecognitionTest {
	// Ring colours as drawn on an RGBA frame: the alpha channel is left 0.
	private static final double[] WHITE = { 255, 255, 255, 0 };
	/**
	 * The ring colour the tests expect once the object is recognised.
	 */
	private static final double[] GREEN = { 0, 255, 0, 0 };

	/**
	 * The same pixels given to the gallery, so a frame that contains them matches what the manager
	 * learned.
	 */
	private Mat object;
	private ObjectRecognitionManager manager;
	private ActivityController<MainObjectRecognition> camera;
	private MainObjectRecognition activity;
	private CameraBridgeViewBase view;

	@Before
	public void start() {
		object = TestPictures.texture(1, 240, 240);
		Intent goVideo = TestPictures.goVideo(object);
		// Read after goVideo, because the Go Video click is what stores it.
		manager = SingletonParametersBridge.getInstance().getParameter("manager_obj_rec");
		camera = Robolectric.buildActivity(MainObjectRecognition.class, goVideo).setup();
		activity = camera.get();
		view = activity.findViewById(R.id.object_recognition_activity_surface_view);
	}

	/** A 640x480 RGBA frame of another texture, with the object at its centre when asked. */
	private Mat frame(boolean withObject) {
		Mat bgr = TestPictures.texture(7, 640, 480);
		if (withObject)
			object.copyTo(bgr.submat(120, 360, 200, 440));
		Mat rgba = new Mat();
		// The texture is BGR, and the activity receives RGBA as from a camera. The conversion sets
		// alpha to 255, so alpha 0 marks only what the activity draws.
		Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
		return rgba;
	}

	private String text(int id) {
		// Runs what onCameraFrame posted, so the text shows this frame's result.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int goodMatches() {
		String shown = text(R.id.textViewGoodMatches);
		assertTrue(shown, shown.startsWith("KeyPoints GoodMatches :: "));
		// Parses whatever follows the prefix and throws NumberFormatException if it is not a whole
		// number.
		return Integer.parseInt(shown.substring("KeyPoints GoodMatches :: ".length()));
	}

	private static int count(Mat frame, double[] rgb) {
		int n = 0;
		for (int y = 0; y < frame.rows(); y++)
			for (int x = 0; x < frame.cols(); x++) {
				double[] p = frame.get(y, x);
				// Requiring alpha 0 counts only drawn pixels, never camera pixels, which keep
				// alpha 255.
				if (p[0] == rgb[0] && p[1] == rgb[1] && p[2] == rgb[2] && p[3] == 0)
					n++;
			}
		return n;
	}

	@Test
	public void objectInViewfinderIsRecognised() {
		Mat shown = view.deliverFrame(frame(false));
		int few = goodMatches();
		// 35 good matches is the line the test draws between a scene without the object and one
		// with it.
		assertTrue("good matches without the object: " + few, few <= 35);
		// The viewfinder of radius 480 / 2 - 100 around the centre stays white.
		assertArrayEquals(WHITE, shown.get(240, 320 + 140), 0);

		shown = view.deliverFrame(frame(true));
		int many = goodMatches();
		assertTrue("good matches with the object: " + many, many > 35);
		// With more than 35 matches, the same ring pixel turns green.
		assertArrayEquals(GREEN, shown.get(240, 320 + 140), 0);
		// Expects the pure red marks to cover more pixels than there are good matches.
		assertTrue(count(shown, new double[] { 255, 0, 0 }) > many);
		// The blue circle of radius 100 at the matches' median, near the centre of the object.
		assertTrue(count(shown, new double[] { 0, 0, 255 }) > 400);
	}

	@Test
	public void fpsTextShowsFramesOfLastWindow() throws Exception {
		// The first window closes 1.5 s after OpenCV loaded.
		Mat frame = frame(false);
		// 1700 ms runs 200 ms past the first 1.5 s window, so at least one window has closed.
		long end = System.currentTimeMillis() + 1700;
		int frames = 0;
		while (System.currentTimeMillis() < end) {
			view.deliverFrame(frame);
			frames++;
			// The UI thread runs what the frame posted before the next frame comes.
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep spaces frames about 20 ms apart, at most about 85 frames in 1.7 s.
			Thread.sleep(20);
		}
		String fps = text(R.id.textViewFPS);
		assertTrue(fps, fps.matches("\\d+ FPS"));
		int shown = Integer.parseInt(fps.split(" ")[0]);
		// The shown count covers one window only, so it must be positive but below all frames
		// delivered.
		assertTrue(fps + " of " + frames + " frames", shown > 0 && shown < frames);
	}

	@Test
	public void menuItemSetsViewfinderSize() {
		// The first frame starts the view, which reports 640x480 through onCameraViewStarted
		// before the menu is used.
		view.deliverFrame(frame(false));
		// What the window does when the user opens the options menu.
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals("Dimensione Mirino", menu.getItem(0).getTitle());
		SeekBar seekBar = activity.findViewById(R.id.seekBar1);
		View close = activity.findViewById(R.id.imageButtonClose);
		assertEquals(View.GONE, seekBar.getVisibility());

		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		assertEquals(View.VISIBLE, seekBar.getVisibility());
		assertEquals(View.VISIBLE, close.getVisibility());
		// 240 is half the 480 frame height.
		assertEquals(240, seekBar.getMax());

		seekBar.setProgress(100);
		Mat shown = view.deliverFrame(frame(false));
		// Progress 100 moves the white ring to radius 100.
		assertArrayEquals(WHITE, shown.get(240, 320 + 100), 0);
		// At the old radius of 140 the pixel is an undrawn camera pixel again, with alpha 255.
		assertTrue(shown.get(240, 320 + 140)[3] != 0);

		close.performClick();
		assertEquals(View.GONE, seekBar.getVisibility());
		assertEquals(View.GONE, close.getVisibility());
	}

	@Test
	public void pauseStopsCameraAndResumeStartsItAgain() {
		view.deliverFrame(frame(true));
		// Pausing disables the view, so deliverFrame returns null.
		camera.pause();
		assertNull(view.deliverFrame(frame(true)));
		// Back on screen the camera runs again and still finds the object.
		camera.resume();
		assertArrayEquals(GREEN, view.deliverFrame(frame(true)).get(240, 320 + 140), 0);
		// Destroy runs only after the resumed camera has drawn the green ring.
		camera.pause().stop().destroy();
		// onDestroy released the manager's keypoints.
		List<Point> points = new ArrayList<Point>();
		manager.getPointsObject(points);
		assertTrue(points.isEmpty());
	}
}
