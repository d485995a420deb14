/*
 * Constant application name, version string and protocol number, in a class that is never
 * instantiated.
 */
package com.selnotor.common;

public final class AppInfo {
  public static final String NAME = "SelnoTor-PC";
  public static final String VERSION = "0.1.0-SNAPSHOT";
  public static final int PROTOCOL_VERSION = 1;

  private AppInfo() {}
}
