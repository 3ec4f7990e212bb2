package gr.garlelia.sfa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "gr.garlelia.sfa";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100100290;
  public static final String VERSION_NAME = "1.1.29";
}
