package com.selnotor.common.config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each log record as one JSON object on its own line.
 */
public final class JsonLogFormatter extends Formatter {
  @Override
  public String format(LogRecord record) {
    StringBuilder json = new StringBuilder(128).append('{');
    field(json, "time", Instant.ofEpochMilli(record.getMillis()).toString()).append(',');
    field(json, "level", record.getLevel().getName()).append(',');
    field(json, "logger", record.getLoggerName()).append(',');
    // formatMessage fills in the record's parameters, as the plain formatters do.
    field(json, "message", formatMessage(record));
    if (record.getThrown() != null) {
      StringWriter trace = new StringWriter();
      record.getThrown().printStackTrace(new PrintWriter(trace));
      field(json.append(','), "thrown", trace.toString());
    }
    return json.append('}').append(System.lineSeparator()).toString();
  }

  private static StringBuilder field(StringBuilder json, String name, String value) {
    json.append('"').append(name).append("\":");
    if (value == null) {
      return json.append("null");
    }
    json.append('"');
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      switch (character) {
        case '"' -> json.append("\\\"");
        case '\\' -> json.append("\\\\");
        case '\n' -> json.append("\\n");
        case '\r' -> json.append("\\r");
        case '\t' -> json.append("\\t");
        // Other control characters have no short escape in JSON.
        default -> {
          if (character < 0x20) {
            json.append(String.format("\\u%04x", (int) character));
          } else {
            json.append(character);
          }
        }
      }
    }
    return json.append('"');
  }
}
