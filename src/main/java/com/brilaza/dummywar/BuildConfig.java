package com.brilaza.dummywar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brilaza.dummywar";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.5";
  public static final int VERSION_CODE = 57;
}
