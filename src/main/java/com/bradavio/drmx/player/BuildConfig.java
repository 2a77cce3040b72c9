package com.bradavio.drmx.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.bradavio.drmx.player";
  public static final String BUILD_TYPE = "release";
  public static final String DRMX_SDK_VERSION = "1.0.0-beta.29";
}
