package lksd.BART;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "lksd.hazaragi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Hazaragi";
  public static final int VERSION_CODE = 131;
  public static final String VERSION_NAME = "1.8";
}
