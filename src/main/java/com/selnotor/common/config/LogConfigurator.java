package com.selnotor.common.config;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Installs structured logging for JVM applications.
 */
public final class LogConfigurator {
  private LogConfigurator() {
  }

  /**
   * Replaces the formatters of the root logger's handlers with JSON logging.
   */
  public static void configureStructuredLogging() {
    // The empty name selects the root logger, whose handlers child loggers reach by default.
    Logger root = LogManager.getLogManager().getLogger("");
    if (root == null) {
      return;
    }

    // Only handlers already attached are changed; handlers added later keep their own formatter.
    for (Handler handler : root.getHandlers()) {
      handler.setFormatter(new JsonLogFormatter());
    }
  }
}
