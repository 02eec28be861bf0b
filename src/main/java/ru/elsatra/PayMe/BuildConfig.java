package ru.elsatra.PayMe;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.elsatra.PayMe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "srvProd";
  public static final int VERSION_CODE = 93;
  public static final String VERSION_NAME = "2.4.4";
  public static final long TIMESTAMP = 1573475767666L;
}
