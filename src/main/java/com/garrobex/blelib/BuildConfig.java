package com.garrobex.blelib;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.garrobex.blelib";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "4.68";
}
