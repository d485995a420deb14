/*
 * Covers three configuration pieces: the validated defaults of AppConfig, parsing a device
 * identity from text, and the JSON log format that LogConfigurator installs. The logging test
 * swaps the root logger's handlers for one that writes to memory, so the output can be read back.
 * It restores the original handlers afterwards.
 */
package com.selnotor.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.common.identity.DeviceIdentity;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import org.junit.jupiter.api.Test;

class ConfigTest {
  @Test
  void appConfigValidatesAndDefaultsToLoopback() {
    // The defaults bind to loopback on port 5939 with a ten-second duration.
    assertEquals(new AppConfig("127.0.0.1", 5939, Duration.ofSeconds(10)), AppConfig.defaults());
    // A blank host, port 0, port 65536 and a zero duration are each refused.
    assertThrows(IllegalArgumentException.class, () -> new AppConfig(" ", 1, Duration.ofSeconds(1)));
    assertThrows(IllegalArgumentException.class, () -> new AppConfig("h", 0, Duration.ofSeconds(1)));
    assertThrows(IllegalArgumentException.class, () -> new AppConfig("h", 65536, Duration.ofSeconds(1)));
    assertThrows(IllegalArgumentException.class, () -> new AppConfig("h", 1, Duration.ZERO));
  }

  @Test
  void deviceIdentityIsCreatedAndParsed() {
    DeviceIdentity identity = DeviceIdentity.create();
    // Parsing trims surrounding whitespace before reading the UUID text.
    assertEquals(identity, DeviceIdentity.parse(" " + identity + " "));
    assertThrows(IllegalArgumentException.class, () -> DeviceIdentity.parse(""));
    assertThrows(IllegalArgumentException.class, () -> DeviceIdentity.parse("not-a-uuid"));
  }

  @Test
  void structuredLoggingWritesOneJsonObjectPerLine() {
    Logger root = Logger.getLogger("");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Handler handler = new StreamHandler(out, new java.util.logging.SimpleFormatter());
    // The console handler is set aside so it keeps its plain format for the other tests.
    Handler[] original = root.getHandlers();
    Arrays.stream(original).forEach(root::removeHandler);
    // The capturing handler was built with SimpleFormatter, so JSON in its output shows that
    // configureStructuredLogging reformats the handlers already on the root logger.
    root.addHandler(handler);
    try {
      LogConfigurator.configureStructuredLogging();
      Logger.getLogger("test.json").log(Level.WARNING, "value {0} \"quoted\"\n",
          new Object[] {42});
      Logger.getLogger("test.json").log(Level.SEVERE, "failed", new IllegalStateException("boom"));
      // StreamHandler buffers its output, and without this flush the byte array could still be
      // empty.
      handler.flush();
    } finally {
      root.removeHandler(handler);
      Arrays.stream(original).forEach(root::addHandler);
    }
    String[] lines = out.toString(StandardCharsets.UTF_8).split(System.lineSeparator());
    // Exactly two lines: the message's newline and the exception's stack trace are escaped, so
    // each record stays on one line.
    assertEquals(2, lines.length);
    // The {0} placeholder is filled with 42, and the quotes and the newline appear as JSON
    // escapes.
    assertTrue(lines[0].matches("\\{\"time\":\"[0-9T:.Z-]+\",\"level\":\"WARNING\","
        + "\"logger\":\"test.json\",\"message\":\"value 42 \\\\\"quoted\\\\\"\\\\n\"}"), lines[0]);
    assertTrue(lines[1].contains("\"message\":\"failed\",\"thrown\":\"java.lang.IllegalStateException: boom\\n"),
        lines[1]);
  }
}
