/*
 * Robolectric tests of the gallery screen. Each test gets a freshly set up GalleryActivity from
 * TestPictures.launchGallery and makes the user's steps through TestPictures.pick: click the
 * gallery button, pause, deliver the chooser result from a fake content provider, then resume. The
 * checks read the views, the intents the activity started, the output picture on external storage,
 * and the ObjectRecognitionManager that SingletonParametersBridge holds under "manager_obj_rec". A
 * picture has to be picked before Go Video is clicked, and the manager is fetched only after that
 * click.
 */
package pack.objectrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.highgui.Highgui;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pack.objectrecognitionFree.R;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
	/**
	 * Kept so that tests can drive the lifecycle themselves, such as pausing around a pick or
	 * destroying the activity.
	 */
	private ActivityController<GalleryActivity> gallery;
	private GalleryActivity activity;

	@Before
	public void launch() {
		// launchGallery creates DCIM/Camera on external storage before setup, because the resume
		// test reads output.jpg from there.
		gallery = TestPictures.launchGallery();
		activity = gallery.get();
	}

	private String savePicture() {
		// Seed 1 gives the same 640x480 texture on every call, and each call overwrites
		// picture.png in the cache directory.
		return TestPictures.save(activity, TestPictures.texture(1, 640, 480));
	}

	private ImageView image(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void launchShowsGalleryScreenWithOpenCvLoaded() {
		assertNotNull(image(R.id.imageView1));
		assertNotNull(image(R.id.imageView2));
		assertTrue(activity.findViewById(R.id.imageButtonGallery).isEnabled());
		// Go Video stays disabled until a picture has been picked.
		assertFalse(activity.findViewById(R.id.imageButtonGoVideo).isEnabled());
		// The loader callback's first SUCCESS creates the manager, which writes its ORB settings.
		assertTrue(new File(activity.getFilesDir(), "fileConfig.yml").exists());
	}

	@Test
	public void pickShowsScaledPictureAndEnablesGoVideo() {
		// pick returns the result request made by the gallery button, which wraps the content
		// request in a chooser.
		IntentForResult started = TestPictures.pick(gallery, savePicture());
		assertEquals(1, started.requestCode);
		Intent chooser = started.intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Select Picture", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("image/*", content.getType());

		// 640 px on a 320 px wide screen is halved.
		BitmapDrawable shown = (BitmapDrawable) image(R.id.imageView1).getDrawable();
		assertEquals(320, shown.getBitmap().getWidth());
		// The height is scaled by the same factor, so 480 becomes 240 and the aspect ratio holds.
		assertEquals(240, shown.getBitmap().getHeight());
		assertTrue(activity.findViewById(R.id.imageButtonGoVideo).isEnabled());
	}

	@Test
	public void cancelledOrPathlessPickKeepsWhatWasPickedBefore() {
		// A null path makes pick answer RESULT_CANCELED with no data.
		TestPictures.pick(gallery, null);
		assertFalse(activity.findViewById(R.id.imageButtonGoVideo).isEnabled());
		assertNull(image(R.id.imageView2).getDrawable());

		String path = savePicture();
		TestPictures.pick(gallery, path);
		// A documents provider answers with no file path column.
		TestPictures.pick(gallery, "");
		// Go Video still carries the first path, so the pathless answer did not replace it.
		activity.findViewById(R.id.imageButtonGoVideo).performClick();
		assertEquals(path, shadowOf(activity).getNextStartedActivity().getStringExtra("pathFile"));
	}

	@Test
	public void resumeAfterPickDrawsFeaturesInRed() {
		TestPictures.pick(gallery, savePicture());
		// The activity writes this file after the pick, so it exists only once the pick has
		// resumed the activity.
		File output = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/output.jpg");
		Mat drawn = Highgui.imread(output.getPath());
		int red = 0;
		for (int y = 0; y < drawn.rows(); y++)
			for (int x = 0; x < drawn.cols(); x++) {
				double[] bgr = drawn.get(y, x);
				// The frame is in BGR order. A pixel counts as red when its red channel beats both
				// other channels by more than 60, which no pixel of the gray texture can do
				// because its channels are equal.
				if (bgr[2] - bgr[1] > 60 && bgr[2] - bgr[0] > 60)
					red++;
			}
		assertTrue("red pixels: " + red, red > 1000);
		// The drawn picture is scaled like the one in the first view, 640 to 320.
		assertEquals(320, ((BitmapDrawable) image(R.id.imageView2).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void goVideoHandsPathAndManagerToCameraScreen() {
		String path = savePicture();
		TestPictures.pick(gallery, path);
		activity.findViewById(R.id.imageButtonGoVideo).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainObjectRecognition.class.getName(), started.getComponent().getClassName());
		assertEquals(path, started.getStringExtra("pathFile"));
		// The click stores the manager in the singleton, so it can only be read after Go Video.
		ObjectRecognitionManager manager = SingletonParametersBridge.getInstance().getParameter("manager_obj_rec");
		List<Point> points = new ArrayList<Point>();
		manager.getPointsObject(points);
		// The picture's keypoints, as many as the 400 that the written ORB settings ask for.
		assertEquals(400, points.size());
	}

	@Test
	public void destroyReleasesTheFeatures() {
		TestPictures.pick(gallery, savePicture());
		activity.findViewById(R.id.imageButtonGoVideo).performClick();
		ObjectRecognitionManager manager = SingletonParametersBridge.getInstance().getParameter("manager_obj_rec");
		// The controller moves through pause, stop and destroy in the order a real activity would.
		gallery.pause().stop().destroy();
		List<Point> points = new ArrayList<Point>();
		manager.getPointsObject(points);
		// The reference taken before destroy still works, and its keypoint list comes back empty.
		assertTrue(points.isEmpty());
	}
}
