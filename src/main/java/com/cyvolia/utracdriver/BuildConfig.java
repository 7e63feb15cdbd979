package com.cyvolia.utracdriver;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.cyvolia.utracdriver";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 64;

  public static final String VERSION_NAME = "3.0.4";
}
