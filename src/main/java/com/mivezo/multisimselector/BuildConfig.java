package com.mivezo.multisimselector;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mivezo.multisimselector";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "minApi26";
  public static final int VERSION_CODE = 1264;
  public static final String VERSION_NAME = "1.264";
}
