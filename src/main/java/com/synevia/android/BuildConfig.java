package com.synevia.android;

public final class BuildConfig {
  public static final String TAP_CLIENT_TOKEN = "YOUR_TAP_CLIENT_TOKEN";
  public static final String TAP_REGION = "CN";
  public static final String APPLICATION_ID = "com.qunhei.synevia2";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.7";
  public static final String TAP_CLIENT_ID = "YOUR_TAP_CLIENT_ID";
  public static final String BUILD_TYPE = "release";
}
