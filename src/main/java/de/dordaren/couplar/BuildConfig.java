package de.dordaren.couplar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.klett.deltaaugmented";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "deltaaugmented";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "7.1.002";
}
