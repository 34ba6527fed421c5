package com.dorralio.mynba2k19;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dorralio.mynba2k19";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleexpansionArmeabiv7a";
  public static final int VERSION_CODE = 395833;
  public static final String VERSION_NAME = "4.4.0.395833";
  // Fields from product flavor: googleexpansionArmeabiv7a
  public static final String FLAVOR_platform = "googleexpansion";
  public static final String FLAVOR_abi = "armeabiv7a";
}
