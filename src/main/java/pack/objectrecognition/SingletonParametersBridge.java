/*
 * Keeps one shared map from string keys to ObjectRecognitionManager instances, so code that stores
 * a manager under a key can later fetch or remove it by that key.
 */
package pack.objectrecognition;

import java.util.HashMap;

public class SingletonParametersBridge {
	
	private HashMap<String,ObjectRecognitionManager> map;
	private static SingletonParametersBridge instance = null;
	
	public static SingletonParametersBridge getInstance(){
		
		// The single instance is created on the first call and returned unchanged afterwards.
		if(instance==null)
			instance = new SingletonParametersBridge();
		return instance;
		
	}
	
	//Constructor
	private SingletonParametersBridge() {
		map = new HashMap<String, ObjectRecognitionManager>();
	}
	
	public void addParameter(String key,ObjectRecognitionManager value){
		map.put(key, value);
	}
	
	public ObjectRecognitionManager getParameter(String key){
		// Gives null for a key never added or already removed.
		return map.get(key);
	}
	
	public void removeParameter(String key){
		map.remove(key);
	}
}
