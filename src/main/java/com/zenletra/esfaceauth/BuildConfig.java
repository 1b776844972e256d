package com.zenletra.esfaceauth;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.zenletra.esfaceauth";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.20.1";
}
