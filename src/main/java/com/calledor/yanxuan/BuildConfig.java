package com.calledor.yanxuan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.calledor.yanxuan";
  public static final String BUILD_TYPE = "release";
  public static final boolean CONFIG_DEBUG = false;
  public static final String FLAVOR = "QQMarket";
  public static final int VERSION_CODE = 100508;
  public static final String VERSION_NAME = "1.5.8";
}
