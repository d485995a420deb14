/*
 * Converts device lists to and from a line-based text form with one pipe-separated row per device.
 * encode writes names and agent ids as unpadded URL-safe Base64, so they cannot contain pipes or
 * newlines, and writes timestamps as epoch milliseconds. decode splits rows and fields, checks
 * each row and wraps any parse failure in IllegalArgumentException.
 */
package com.selnotor.common.account;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public final class AccountDeviceCodec {
  private AccountDeviceCodec() {}

  // One device per line: id|accountId|base64(name)|createdAt|lastSeenAt|base64(agentId) or "-"|online
  public static String encode(List<AccountDevice> devices) {
    // Rows are joined by newlines with no trailing separator, so an empty list encodes to an empty
    // string.
    return devices.stream().map(device -> String.join("|", device.id().toString(),
        device.accountId().toString(),
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(device.name().getBytes(StandardCharsets.UTF_8)),
        Long.toString(device.createdAt().toEpochMilli()),
        Long.toString(device.lastSeenAt().toEpochMilli()),
        device.agentId() == null ? "-" : Base64.getUrlEncoder().withoutPadding()
            .encodeToString(device.agentId().getBytes(StandardCharsets.UTF_8)),
        Boolean.toString(device.online()))).collect(Collectors.joining("\n"));
  }

  public static List<AccountDevice> decode(String payload) {
    if (payload == null || payload.isEmpty()) {
      return List.of();
    }
    // Limit -1 keeps trailing empty strings, so a trailing newline yields an empty row that then
    // fails the seven-field check instead of being dropped.
    String[] rows = payload.split("\\n", -1);
    // Caps the row count before allocating the list, which bounds memory for oversized payloads.
    if (rows.length > 10_000) {
      throw new IllegalArgumentException("too many account devices");
    }
    ArrayList<AccountDevice> devices = new ArrayList<>(rows.length);
    for (String row : rows) {
      String[] fields = row.split("\\|", -1);
      // A row needs exactly seven fields and a non-empty name, so a device whose name is empty
      // cannot be decoded.
      if (fields.length != 7 || fields[2].isEmpty()) {
        throw new IllegalArgumentException("invalid account device row");
      }
      try {
        String name = new String(
            Base64.getUrlDecoder().decode(fields[2]),
            StandardCharsets.UTF_8);
        String agentId = fields[5].equals("-") ? null
            : new String(Base64.getUrlDecoder().decode(fields[5]),
                StandardCharsets.UTF_8);
        // Checked explicitly because Boolean.parseBoolean turns any other text into false.
        if (!fields[6].equals("true") && !fields[6].equals("false")) {
          throw new IllegalArgumentException("invalid online state");
        }
        devices.add(new AccountDevice(
            UUID.fromString(fields[0]),
            UUID.fromString(fields[1]), name,
            Instant.ofEpochMilli(Long.parseLong(fields[3])),
            Instant.ofEpochMilli(Long.parseLong(fields[4])),
            agentId, Boolean.parseBoolean(fields[6])));
      } catch (RuntimeException malformed) {
        // Bad UUIDs, numbers or Base64 all surface as this one exception type, with the original
        // kept as the cause.
        throw new IllegalArgumentException("invalid account device row",
            malformed);
      }
    }
    // The caller gets an unmodifiable copy of the list.
    return List.copyOf(devices);
  }
}
