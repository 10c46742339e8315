package com.jaldanex.umbra;

/**
 * Compile-time build facts.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaldanex.umbra.tv";

  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 51;
  public static final String VERSION_NAME = "0.2.51";
  /** Update APK asset name picked by this flavor. */
  public static final String UPDATE_ASSET_APK = "umbra-android-tv.apk";
  public static final boolean NET_POKE_DEFER = true;
}
