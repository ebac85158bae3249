package com.telsarix.crm;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.telsarix.crm";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.9.65";
  public static final int VERSION_CODE = 127;
}
