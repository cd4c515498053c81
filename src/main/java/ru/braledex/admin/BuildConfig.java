package ru.braledex.admin;

/**
 * Build-time constants: application id, build type, version and API base URL.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.braledex.admin";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "4.4.1";
  public static final int VERSION_CODE = 19;
  public static final String API_BASE = "https://admin-api.example";
}
