package uni.UNIF193E8C;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNIF193E8C";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "1.1.0";
  public static final String OAK = "YOUR_APP_KEY";
  public static final String UTSVersion = "46313933453843";
}
