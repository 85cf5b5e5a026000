/*
 * Lets the user pick an image through a content chooser and shows a copy scaled to the screen.
 * Once OpenCV is ready, it turns that image into the reference object: it reads the file as a Mat,
 * converts it to grayscale, has ObjectRecognitionManager extract OBJECT_MODE features, draws the
 * returned points and shows the annotated result. onActivityResult only sets flagLoadMat; the
 * loader callback started from onResume does the extraction, because Android delivers the result
 * before resuming. The manager is built once per activity instance and handed to
 * MainObjectRecognition through SingletonParametersBridge when the second button is tapped.
 */
package pack.objectrecognition;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.searchboxsdk.android.StartAppSearch;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

import pack.objectrecognitionFree.R;

public class GalleryActivity extends Activity {
	private ImageView imageView;
	private ImageView imageViewFeatures;
	private ImageButton bGallery;
	private ImageButton bGoVideo;
	private static Bitmap Image = null;
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to recognise
	 * the chooser's answer.
	 */
	private static final int GALLERY = 1;

	private ObjectRecognitionManager obj_rec;
	private Mat mObject, mObjectGray;
	private List<Point> listPointObject;
	private Scalar colorRed;
	/**
	 * initAsync runs on every resume, so this keeps the manager, colour, Mat and list from being
	 * rebuilt each time.
	 */
	private boolean firstStart = true;
	private Uri mImageUri;

	/**
	 * Raised by each accepted pick and lowered after the loader callback has processed it, so each
	 * pick is extracted once.
	 */
	private boolean flagLoadMat = false;
	private StartAppAd startAppAd = new StartAppAd(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		StartAppSearch.init(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		StartAppSearch.showSearchBox(this); 
		imageView = findViewById(R.id.imageView1);
		imageViewFeatures = findViewById(R.id.imageView2);
		bGallery = findViewById(R.id.imageButtonGallery);
		bGoVideo = findViewById(R.id.imageButtonGoVideo);
		// Stays disabled until a pick succeeds, because its click listener is installed only in
		// onActivityResult, after mImageUri is known.
		bGoVideo.setEnabled(false);
		bGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageView.setImageBitmap(null);
				if (Image != null)
					Image.recycle();

				Intent loadPicture = new Intent();
				loadPicture.setType("image/*");
				
				loadPicture.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(loadPicture, "Select Picture"),
						GALLERY);
			}
		});
	}

@Override
public void onResume() {
super.onResume();
startAppAd.onResume();
// Load an opencv java library
OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_3,
        this, mLoaderCallback);

}

@Override
public void onBackPressed() {
startAppAd.onBackPressed();
super.onBackPressed();
}

@Override
public void onPause() {
super.onPause();
startAppAd.onPause();
}

/**
 * On SUCCESS it first does one-time setup, then handles a pending pick; any other status goes to
 * the base class's handling.
 */
private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
			@Override
			public void onManagerConnected(int status) {
				Log.i("ObjectPass", "ENTRATO");

				switch (status) {
				case LoaderCallbackInterface.SUCCESS: {
					// inizializza solo la prima volta
					if (firstStart) {
						obj_rec = new ObjectRecognitionManager(
								getApplicationContext());
						obj_rec.initialize();

						// Scalar order follows the Mat's channels; imread yields BGR, so (0, 0,
						// 255) draws red.
						colorRed = new Scalar(0, 0, 255);
						mObject = new Mat();
						listPointObject = new ArrayList<Point>();
						
						firstStart = false;
					}
					// carica l´immagine della galleria come oggetto di
					// riferimento
					if (flagLoadMat) {
						loadObjectImage();

						// The annotated Mat is written as output.jpg under the external camera
						// folder and decoded back, which is how it becomes a Bitmap for the second
						// ImageView; each pick overwrites that file.
						String filename = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath() + "/DCIM/Camera/";

						Highgui.imwrite(filename + "output.jpg", mObject);
						Bitmap imageBitmap = BitmapFactory.decodeFile(filename
								+ "output.jpg");

						Bitmap imageBitmapResized = resizeImage(imageBitmap);

						imageViewFeatures.setImageBitmap(imageBitmapResized);
						// Lowered so that later resumes without a new pick skip the extraction.
						flagLoadMat = false;
					}

				}
					break;
				default: {
					super.onManagerConnected(status);
				}
					break;
				}
			}
		};
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// obj_rec and mObject exist once the loader callback has succeeded, while mObjectGray is
		// created only by a pick, hence its null check.
		obj_rec.releaseResources();
		mObject.release();
		if (mObjectGray != null)
			mObjectGray.release();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result other than a cancel is treated as a picked image; one without a file path
		// changes nothing, like a cancel.
		if (requestCode == GALLERY && resultCode != RESULT_CANCELED) {
			String path = getRealPathFromURI(data.getData());
			if (path == null)
				return;
			// The Uri is stored only after its path resolved, so the video button never gets a Uri
			// this method already rejected.
			mImageUri = data.getData();
			Bitmap imageBitmap = BitmapFactory.decodeFile(path);

			Bitmap imageBitmapResized = resizeImage(imageBitmap);

			imageView.setImageBitmap(imageBitmapResized);
			bGoVideo.setEnabled(true);
			flagLoadMat = true;

			// Each accepted pick replaces this listener; it re-resolves the stored Uri at click
			// time.
			bGoVideo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(v.getContext(),MainObjectRecognition.class);
					// The manager, holding the OBJECT_MODE features, travels through the singleton
					// under this key; MainObjectRecognition takes it out and removes the key.
					SingletonParametersBridge.getInstance().addParameter("manager_obj_rec", obj_rec);
					i.putExtra("pathFile", getRealPathFromURI(mImageUri));
					startActivity(i);
				}
			});
		}

	}

	/**
	 * Returns the MediaStore DATA column of the first row, or null when the query yields no row or
	 * no such column.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
	    if(cursor.moveToFirst()){
	       int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	       if (column_index >= 0)
	          res = cursor.getString(column_index);
	    }
	    cursor.close();
	    return res;
	}

	private void drawPoints(Mat mInput, List<Point> listPoint) {

		// Each point is replaced by a copy with the same coordinates, then drawn as a radius-5
		// circle; unlike the camera screen, no offset is added.
		for (int i = 0; i < listPoint.size(); i++) {
			Point newPoint = new Point(listPoint.get(i).x, listPoint.get(i).y);



			listPoint.set(i, newPoint);
			Core.circle(mInput, listPoint.get(i), 5, colorRed);

		}
	}

	private void loadObjectImage() {
		// Reads the file again at full resolution rather than the scaled preview; the BGR result
		// is why BGR2GRAY is used next.
		mObject = Highgui.imread(getRealPathFromURI(mImageUri));
		mObjectGray = new Mat(mObject.height(), mObject.width(), CvType.CV_8UC1);
		Imgproc.cvtColor(mObject, mObjectGray, Imgproc.COLOR_BGR2GRAY);

		obj_rec.findFeaturesWithDescriptors(mObjectGray,
				ObjectRecognitionManager.OBJECT_MODE);
		obj_rec.getPointsObject(listPointObject);

		
		drawPoints(mObject, listPointObject);

	}
	
	
	
	public Bitmap resizeImage(Bitmap image) {
		// Integer division gives a whole-number factor: a 3000-px-wide image on a 1080-px screen
		// gives 2, so 1500x(height/2), still wider than the screen. A 1000-px image gives 0, which
		// is raised to 1 below. Height uses the same factor, so the aspect ratio holds.
		int scaleFactor = image.getWidth()/getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		// immagini più strette dello schermo non vengono ridotte
		if (scaleFactor < 1)
			scaleFactor = 1;
		int dstWidth = image.getWidth()/scaleFactor;
		int dstHeight = image.getHeight()/scaleFactor;
		
		return Bitmap.createScaledBitmap(image, dstWidth, dstHeight, false);
	}

}
