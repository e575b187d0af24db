package br.com.fenrora.services;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.fenrora.services";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.117";
  public static final int VERSION_CODE = 133;
  public static final String API_VERSION = "v4.2";
}
