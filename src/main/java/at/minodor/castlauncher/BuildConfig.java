package at.minodor.castlauncher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "at.minodor.castlauncher.private";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "private";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "12.1.8-private";
  public static final boolean ENABLE_WEBVIEW = false;
  public static final boolean IS_HOTEL_VERSION = false;
}
