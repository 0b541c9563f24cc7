package transact.boha.usb.printer.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "transact.boha.usb.printer.demo.v3";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 24062602;
  public static final String VERSION_NAME = "5.1.53";
}
