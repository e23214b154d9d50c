package net.rd.android.membercentric;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.rd.android.membercentric.kasa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kasa";
  public static final int VERSION_CODE = 121;
  public static final String VERSION_NAME = "2.4.0";
}
