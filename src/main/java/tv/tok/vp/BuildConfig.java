package tv.tok.vp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.tok.vp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sampleclub";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0-RC2";
}
