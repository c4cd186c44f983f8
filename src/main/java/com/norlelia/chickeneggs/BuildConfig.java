package com.norlelia.chickeneggs;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.norlelia.chickeneggs";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String AUTH_BASE_URL = "http://127.0.0.1:3001/api/";
  public static final String CART_BASE_URL = "http://127.0.0.1:3005/";
  public static final String CATALOG_BASE_URL = "http://127.0.0.1:3003/";
  public static final String CUSTOMER_BASE_URL = "http://127.0.0.1:3001/api/";
  public static final String INVENTORY_BASE_URL = "http://127.0.0.1:3004/";
  public static final String PRICING_BASE_URL = "http://127.0.0.1:3006/";
  public static final String RAZORPAY_KEY_ID = "YOUR_RAZORPAY_KEY_ID";
}
