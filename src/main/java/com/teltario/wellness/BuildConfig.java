package com.teltario.wellness;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teltario.wellness";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "real";
  public static final int VERSION_CODE = 170900402;
  public static final String VERSION_NAME = "3.2.2.170904";


  public static final boolean isChinaSKU = false;
}
