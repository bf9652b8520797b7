package com.evvenix.android.pos;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.evvenix.android.pos";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.0.22";
}
