/*
 * Tests ObjectRecognitionManager on its own, without activities. Before each test, OpenCV is
 * loaded with a callback that ignores the status, and a fresh manager is built on the application
 * context and initialized. Object and scene descriptors come from grayscale versions of seeded
 * textures, and the object keypoints are read back through getPointsObject.
 */
package pack.objectrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.features2d.KeyPoint;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectRecognitionManagerTest {
	private ObjectRecognitionManager manager;

	@Before
	public void initialize() {
		// The native library has to be loaded before any Mat is made.
		OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_3, null, status -> { });
		manager = new ObjectRecognitionManager(RuntimeEnvironment.getApplication());
		// initialize runs before any feature search, as the app's loader callback does.
		manager.initialize();
	}

	private static Mat gray(long seed, int size) {
		Mat gray = new Mat();
		// The manager is fed single-channel pictures, so the BGR texture is converted first.
		Imgproc.cvtColor(TestPictures.texture(seed, size, size), gray, Imgproc.COLOR_BGR2GRAY);
		return gray;
	}

	private int objectPoints() {
		List<Point> points = new ArrayList<Point>();
		manager.getPointsObject(points);
		return points.size();
	}

	@Test
	public void objectWithMoreDescriptorsThanSceneIsNotMatched() {
		// Seed 1 at 400x400 yields more descriptors than seed 2 at 100x100.
		manager.findFeaturesWithDescriptors(gray(1, 400), ObjectRecognitionManager.OBJECT_MODE);
		manager.findFeaturesWithDescriptors(gray(2, 100), ObjectRecognitionManager.SCENE_MODE);
		List<KeyPoint> keyPoints = new ArrayList<KeyPoint>();
		List<Point> points = new ArrayList<Point>();
		// Matching reports false and leaves both output lists empty.
		assertFalse(manager.makeMatchProcessing(keyPoints, points));
		assertTrue(keyPoints.isEmpty() && points.isEmpty());
	}

	@Test
	public void singleSceneDescriptorHasNoSecondNeighbour() {
		// With one feature, each side gets one keypoint from the same picture.
		manager.setNFeatures(1);
		manager.findFeaturesWithDescriptors(gray(1, 400), ObjectRecognitionManager.OBJECT_MODE);
		manager.findFeaturesWithDescriptors(gray(1, 400), ObjectRecognitionManager.SCENE_MODE);
		assertEquals(1, objectPoints());
		// Matching still succeeds with a single scene descriptor.
		assertTrue(manager.makeMatchProcessing(new ArrayList<KeyPoint>(), new ArrayList<Point>()));
	}

	@Test
	public void setNFeaturesRereadsTheDetectorSettings() {
		manager.findFeaturesWithDescriptors(gray(1, 400), ObjectRecognitionManager.OBJECT_MODE);
		// 400 is the feature count of the settings written at initialize.
		assertEquals(400, objectPoints());
		manager.setNFeatures(100);
		manager.findFeaturesWithDescriptors(gray(1, 400), ObjectRecognitionManager.OBJECT_MODE);
		assertEquals(100, objectPoints());
	}

	@Test
	public void otherModeFindsNothing() {
		// With mode 3, no object points are recorded.
		manager.findFeaturesWithDescriptors(gray(1, 400), 3);
		assertEquals(0, objectPoints());
	}
}
