package com.alnolix.pclservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.alnolix.pclservice";
  public static final String LibraryTag = "PCLSERVICELIB";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final Long LimitTimeUsed = 1758990465348L;
  public static final Integer VERSION_CODE = 60;
  public static final String VERSION_NAME = "2.23.00";
  public static final Boolean isTestVersion = false;
  public static final String VersionAddon = "1.33.0";

}
