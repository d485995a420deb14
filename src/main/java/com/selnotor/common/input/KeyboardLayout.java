package com.selnotor.common.input;

/**
 * Known keyboard-layout families used by the normalization path.
 */
public enum KeyboardLayout {
  /**
   * Layout families for normalization; UNKNOWN covers any language that is not listed.
   */
  US,
  ISO,
  UNKNOWN
}
