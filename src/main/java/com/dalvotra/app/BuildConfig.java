/**
 * Automatically generated file. DO NOT MODIFY
 */
package com.dalvotra.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalvotra.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 99;
  public static final String VERSION_NAME = "1.99-direct";
}
