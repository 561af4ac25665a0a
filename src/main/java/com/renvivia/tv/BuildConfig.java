package com.renvivia.tv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.renvivia.tv";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  // Setting tv.api.base.url (a system property) points the app at another backend.
  public static final String API_BASE_URL = System.getProperty("tv.api.base.url", "https://api.service.example/");
}
