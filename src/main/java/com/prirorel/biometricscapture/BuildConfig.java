package com.prirorel.biometricscapture;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.prirorel.biometricscapture";
  // Field from build type: release
  public static final String BUILD_TYPE = "release";
}
