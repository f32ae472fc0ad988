package com.dranonia.carfaxforpolice;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dranonia.carfaxforpolice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playstore";
  public static final String RESET_PASSWORD_URL = "https://identity.agency-portal.example/reset-password";
  public static final int VERSION_CODE = 88;
  public static final String VERSION_NAME = "1.3.78";
}
