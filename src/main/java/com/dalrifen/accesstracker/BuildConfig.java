package com.dalrifen.accesstracker;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dalrifen.accesstracker";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 101029;
  public static final String VERSION_NAME = "1.2.1";
}
