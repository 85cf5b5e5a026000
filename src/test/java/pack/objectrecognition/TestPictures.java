package pack.objectrecognition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Random;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pack.objectrecognitionFree.R;

/** Test helpers: pictures made with OpenCV, the phone's media store, and the user's steps. */
class TestPictures {

	/** A gray picture of random shapes. */
	static Mat texture(long seed, int width, int height) {
		OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_3, null, status -> { });
		Random random = new Random(seed);
		Mat picture = new Mat(height, width, CvType.CV_8UC3, new Scalar(128, 128, 128));
		for (int i = 0; i < 150; i++) {
			Point corner = new Point(random.nextInt(width), random.nextInt(height));
			double gray = random.nextInt(256);
			Scalar color = new Scalar(gray, gray, gray);
			if (i % 2 == 0)
				Core.rectangle(picture, corner, new Point(corner.x + 8 + random.nextInt(40),
						corner.y + 8 + random.nextInt(40)), color, -1);
			else
				Core.circle(picture, corner, 4 + random.nextInt(20), color, -1);
		}
		return picture;
	}

	/**
	 * The phone's media store: answers the DATA column with the path of the picture. An empty path
	 * stands for a documents provider, whose answer has no such column.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		String path;

		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(path.isEmpty() ? new String[] { "_display_name" } : projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) { return "image/png"; }

		public Uri insert(Uri uri, ContentValues values) { return null; }

		public int delete(Uri uri, String selection, String[] args) { return 0; }

		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static ActivityController<GalleryActivity> launchGallery() {
		new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
		return Robolectric.buildActivity(GalleryActivity.class).setup();
	}

	/** The user picks the picture saved at path, or cancels the picker when path is null. */
	static IntentForResult pick(ActivityController<GalleryActivity> gallery, String path) {
		gallery.get().findViewById(R.id.imageButtonGallery).performClick();
		IntentForResult started = shadowOf(gallery.get()).getNextStartedActivityForResult();
		Intent chooser = started.intent;
		gallery.pause();
		if (path == null) {
			shadowOf(gallery.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		} else {
			String authority = path.isEmpty() ? "documents.test" : "media.test";
			Robolectric.setupContentProvider(MediaStoreProvider.class, authority).path = path;
			shadowOf(gallery.get()).receiveResult(chooser, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://" + authority + "/images/1")));
		}
		gallery.resume();
		return started;
	}

	/** Saves a picture where the media store can point at it; returns its path. */
	static String save(Activity activity, Mat picture) {
		String path = new File(activity.getCacheDir(), "picture.png").getPath();
		Highgui.imwrite(path, picture);
		return path;
	}

	/** Saves a picture, picks it in the gallery and clicks Go Video; returns the intent it starts. */
	static Intent goVideo(Mat picture) {
		ActivityController<GalleryActivity> gallery = launchGallery();
		pick(gallery, save(gallery.get(), picture));
		gallery.get().findViewById(R.id.imageButtonGoVideo).performClick();
		return shadowOf(gallery.get()).getNextStartedActivity();
	}
}
