package pack.objectrecognitionFree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
