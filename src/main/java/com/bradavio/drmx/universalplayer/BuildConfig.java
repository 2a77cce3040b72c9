package com.bradavio.drmx.universalplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bradavio.drmx.universalplayer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.0.0-preview.16";
  public static final long PILOT_INTEGRITY_PROJECT = 0;
}
