package pack.objectrecognition;

import android.content.Context;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.features2d.DMatch;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;
import org.opencv.features2d.KeyPoint;

/**
 * Wraps ORB keypoint detection and description with a brute-force Hamming matcher. All fields stay
 * null until initialize() runs, so call it first.
 */
public class ObjectRecognitionManager {
	
	//dichiarazione detector,extractor, matcher
	private FeatureDetector			detector;
	private DescriptorExtractor		extractor;
	private DescriptorMatcher		matcher;
	
	//keypoints
	private MatOfKeyPoint 			keyPointsScene;//keypoints scena
	private MatOfKeyPoint 			keyPointsObject;//keypoints oggetto
	private List<KeyPoint>			listKeyPointsScene; // matOfKeyPoints_Scene
	private List<KeyPoint> 			listKeyPointsObject; //matOfKeyPoints_Object
	
	//matrici per la gestione dei descrittori
	private Mat 					descriptorScene;//descrittori di scena
	private Mat 					descriptorObject;//descrittori dell'oggetto
	
	private List<MatOfDMatch> 		listOfMatDMatch;
	private List<DMatch> 			listDMatch;
	private List<DMatch> 			listGoodDMatch;
	
	//matrici dei punti
	private MatOfPoint2f			matPointObject;
	private MatOfPoint2f			matPointScene;
	
	private List<Point>				listPointObject;
	
	//float Soglia di match
	private float th = 0.8f;
	
	//mode value
	public static int OBJECT_MODE = 1; // oggetto da cercare
	public static int SCENE_MODE = 2; // scena in cui cercare l'oggetto
	
	//fileConfig
	private String fileConfig = "fileConfig.yml"; //nome del file

	private Context _ctx;
	
	/**
	 * Written into the ORB config file as nFeatures; change it through setNFeatures so the
	 * detector picks it up.
	 */
	private int nFeatures = 400;
	
	public ObjectRecognitionManager(Context ctx) {
		_ctx = ctx;	
	}

	public void initialize(){
		
		//inizializzo file di config
		createConfigFile();
		
		//inizializzo detector
		detector 	= FeatureDetector.create(FeatureDetector.ORB);
		
		String path = _ctx.getFilesDir().toString();
		
		// The detector is created with defaults, then overridden by the YAML just written to the
		// app files directory.
		detector.read(path + "/" + fileConfig);	
		
		extractor 	= DescriptorExtractor.create(DescriptorExtractor.ORB);
		matcher 	= DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);

		Log.i("LogMy", "Detector Extractor e Matcher Creati");

		//keypoints
		keyPointsScene 			= new MatOfKeyPoint(); 
		keyPointsObject 		= new MatOfKeyPoint();
		listKeyPointsScene		= new ArrayList<KeyPoint>();
		listKeyPointsObject 	= new ArrayList<KeyPoint>();	
		
		//inizializzo matrici descrittori
		descriptorObject 		= new Mat();//nuova immagine
		descriptorScene 		= new Mat();//nuova scena
		
		//liste dei match
		listOfMatDMatch 		= new ArrayList<MatOfDMatch>();
		listDMatch 				= new ArrayList<DMatch>();
		listGoodDMatch 			= new ArrayList<DMatch>();
		
		//matrici coordinate punti
		matPointObject 			= new MatOfPoint2f();
		matPointScene 			= new MatOfPoint2f();
		listPointObject 		= new ArrayList<Point>();
		
	}
	
	/**
	 * Descrizione:
	 * 			Metodo che si encarica di cercare i keypoins e i relativi descrittori 
	 * 			della scena e dell'oggetto con cui fare il confronto e matching point.
	 * 
	 * @param mImage
	 * 			Matrice Mat che contiene l'immagine di cui si cercano i keypoint.
	 * @param mode
	 * 			mode indica di che tipo è l'immagine che cerco i di cui trovare i 
	 * 			keypoints e i relativi descrittori:
	 * 			- mode = 1 immagine oggetto
	 * 			- mode = 2 immagine scena
	 */
	public void findFeaturesWithDescriptors(Mat mImage,int mode){
		
		// Any mode other than OBJECT_MODE or SCENE_MODE does nothing.
		if(mode == OBJECT_MODE){
			
			//trovo i keypoins oggetto 
			detector.detect(mImage, keyPointsObject);
			Log.i("Object","Dimensione Keypoints --->" + keyPointsObject.rows());
			
			//calcolo dei descrittori oggetto 
			extractor.compute(mImage, keyPointsObject, descriptorObject);
			Log.i("Object","Descrittori Scena --->" + descriptorObject.size());	
		}				
		else if(mode == SCENE_MODE){
			//detector di scena
			detector.detect(mImage, keyPointsScene);
			Log.i("LogMy", "Dimensione Keypoints ------------->" + keyPointsScene.rows());
			
			//descrittori di scena
			extractor.compute(mImage, keyPointsScene, descriptorScene);
			Log.i("LogMy", "Descrittori Scena ------>" + descriptorScene.size());
			
		}
	}
	
	/**
	 * Descrizione:
	 * 			Metodo che si incarica di promuovere il processing e matching di punti scena.
	 * 			Il riconoscimento dell'oggetto avviene tramite questa tecnica.
	 * 			Saranno modificate le liste passate come parametri: listPointsScene e
	 * 			listGoodKeyPointsScene conterranno i punti di scena dei good match. 
	 * 	
	 * @return 
	 * 			Restituisce uno boolean ad indicare se il processo è stato eseguito o meno:
	 * 			- true il metodo è stato eseguito
	 * 			- false il metodo non si è eseguito perchè la variabile descriptorObject è 
	 * 				più grande di descriptorScene
	 */
	public boolean makeMatchProcessing(List<KeyPoint> listGoodKeyPointsScene,List<Point> listPointsScene){
		
		// The object descriptors are the query set and the scene descriptors are the train set, so
		// trainIdx below indexes scene keypoints.
		if (descriptorObject.rows() > descriptorScene.rows())
			return false;
		
		//Match descriptor of mObject and Scene
		matcher.knnMatch(descriptorObject, descriptorScene, listOfMatDMatch, 2);
		
		//good/value
		Log.i("LogMyVerifica", "DMatch Trovati!!! ------>" + listOfMatDMatch.size());
		
		/*
		 * Keep the matches if the ratio between the first and second best
		 * distances is below a threshold !!!
		 */ 
		//ricerca matches
		for (int i = 0; i < listOfMatDMatch.size(); i++) {
					
			Log.i("Ciclo", "For DMatch ------>" + i);
			
			listDMatch = listOfMatDMatch.get(i).toList();
			
			//listaBest/Worst ---> indice[1]__indice[0]
			// A scene with a single descriptor gives no second neighbour to compare with.
			if (listDMatch.size() > 1 && listDMatch.get(0).distance < th * listDMatch.get(1).distance) {
				listGoodDMatch.add(listDMatch.get(0));
			}
		}//for popolazione listGoodDMatch
				
		Log.i("LogMyVerifica", "DMatch Good Trovati!!! ------>" + listGoodDMatch.size());
		
		//valori d'appoggio
		listKeyPointsObject = keyPointsObject.toList();
		listKeyPointsScene	= keyPointsScene.toList();
		
		//popolo la lista Listpoints 
		Log.i("Prova", "InizioFORPuntiGoodMatch ------>");
		
		//salvo i keypoint della scena corrispondenti ai good match
		for (int i = 0; i < listGoodDMatch.size(); i++) {
			// Appends to the caller's lists without clearing them, so results from earlier calls
			// remain.
			listPointsScene.add(listKeyPointsScene.get(listGoodDMatch.get(i).trainIdx).pt);
			listGoodKeyPointsScene.add(listKeyPointsScene.get(listGoodDMatch.get(i).trainIdx));
		}
		
		//flush listPointObject
		listPointObject.clear();
		
		// Emptied so the next call's ratio test starts from no good matches.
		listGoodDMatch.clear();
		return true;
	}
		
	/**
	 * Descrizione:
	 * 			Dealloca le risorse occupate dentro questo contesto.
	 */
	public void releaseResources(){
		
		//liberare le risorse
		keyPointsScene.release();
		keyPointsObject.release();
		descriptorObject.release();
		descriptorScene.release();
		
		matPointObject.release();
		matPointScene.release();
						
	}

	private void createConfigFile() {
		
		//costruisco il file fileConfig.yml
		try {
			// MODE_PRIVATE overwrites any previous file. On failure the error is only logged, and
			// the detector later reads whatever file already exists.
			OutputStreamWriter fileWriter = new OutputStreamWriter(_ctx.openFileOutput(fileConfig, Context.MODE_PRIVATE));
			
			//genero stringhe
			
			String dataS = 	"%YAML:1.0\n" +																																		
							"name: \"Feature2D.ORB\"\n" +																					
							"WTA_K: 2\n" +																					
							"edgeThreshold: 31\n" +																					
							"firstLevel: 0\n" +																					
							"nFeatures: " + nFeatures +"\n" +																					
							"nLevels: 8\n" +																				
							"patchSize: 31\n" +																					
							"scaleFactor: 1.2000000476837158e+00\n" +																					
							"scoreType: 0";
			
			//scrivi dati nel file
			fileWriter.write(dataS);
			Log.i("File", "File di configurazione Salvato!!!");
			fileWriter.close();

		} catch (Exception e) { //error
			e.printStackTrace();
			Log.i("File", "Impossibile Salvare il File");
		}
	
	}
	
	/**
	 * Descrizione: 
	 * 			Salva i punti dell'oggetto dentro la lista listPointsObject
	 * @param listPointsObject
	 */
	public void getPointsObject(List<Point> listPointsObject){
		
		// Uses the keypoints from the last OBJECT_MODE call, appending their coordinates to the
		// caller's list.
		listKeyPointsObject = keyPointsObject.toList();
		for(int i = 0;i < listKeyPointsObject.size();i++){
			listPointsObject.add(listKeyPointsObject.get(i).pt);
		}
		
	}

	/**
	 * Requires initialize() first, because the detector must exist to reread the rewritten file.
	 */
	public void setNFeatures(int nFeatures){
		
		this.nFeatures = nFeatures;
		//ricreo l'oggetto config
		createConfigFile();
		
		//rileggiamo il file configurazione
		String path = _ctx.getFilesDir().toString();
		detector.read(path + "/" + fileConfig);	
		
	}
}
