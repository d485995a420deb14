/*
 * Builds the UTF-8 text envelopes and empty-payload envelopes used for hello, authentication,
 * ping, pong, disconnect and error messages. Every builder goes through the private text or empty
 * helper. Authentication responses use a small text grammar, "accepted", "accepted|token" or
 * "rejected:reason", and parseAuthResponse turns that text back into an AuthenticationResponse.
 */
package com.selnotor.common.protocol;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Small factories for the first application control-message exchanges. */
public final class ControlMessages {
  private ControlMessages() {
    // Static utility class.
  }

  public static MessageEnvelope hello(
      int protocolVersion, UUID requestId, String deviceId) {
    return text(protocolVersion, MessageType.HELLO, requestId, deviceId);
  }

  public static MessageEnvelope authRequest(
      int protocolVersion, UUID requestId, String accessCode) {
    return text(protocolVersion, MessageType.AUTH_REQUEST, requestId, accessCode);
  }

  public static MessageEnvelope authResponse(
      int protocolVersion, UUID requestId, boolean accepted, String reason) {
    // A null reason becomes "unknown", so a rejection built with reason null is sent as
    // "rejected:unknown" and parses back to the reason "unknown".
    String payload = accepted ? "accepted" : "rejected:" + (reason == null ? "unknown" : reason);
    return text(protocolVersion, MessageType.AUTH_RESPONSE, requestId, payload);
  }

  public static MessageEnvelope authResponse(
      int protocolVersion,
      UUID requestId,
      boolean accepted,
      String reason,
      String reconnectToken) {
    // A null or blank token produces the plain accepted or rejected payload with no "|" suffix.
    if (reconnectToken == null || reconnectToken.isBlank()) {
      return authResponse(protocolVersion, requestId, accepted, reason);
    }
    // Only an acceptance may carry a token. Pairing a token with a rejection throws rather than
    // quietly dropping the token.
    if (!accepted) {
      throw new IllegalArgumentException(
          "a rejected authentication cannot rotate credentials");
    }
    return text(
        protocolVersion,
        MessageType.AUTH_RESPONSE,
        requestId,
        "accepted|" + reconnectToken);
  }

  public static AuthenticationResponse parseAuthResponse(MessageEnvelope envelope) {
    if (envelope == null || envelope.type() != MessageType.AUTH_RESPONSE) {
      throw new IllegalArgumentException("authentication response is required");
    }
    String payload = textPayload(envelope);
    // The exact match is tested before the prefix, because "accepted|..." also begins with
    // "accepted".
    if ("accepted".equals(payload)) {
      return new AuthenticationResponse(true, null, null);
    }
    if (payload.startsWith("accepted|")) {
      String token = payload.substring("accepted|".length());
      // The token must be non-blank and free of "|": "accepted|abc" yields the token "abc", while
      // "accepted|a|b" and "accepted|" throw.
      if (token.isBlank() || token.indexOf('|') >= 0) {
        throw new IllegalArgumentException("invalid reconnect credential");
      }
      return new AuthenticationResponse(true, token, null);
    }
    // Any other text counts as a rejection. A payload without the "rejected:" prefix gets the
    // reason "unknown", and "rejected:" alone gives an empty reason.
    String reason = payload.startsWith("rejected:")
        ? payload.substring("rejected:".length())
        : "unknown";
    return new AuthenticationResponse(false, null, reason);
  }

  /** Authentication result and an optional replacement reconnect credential. */
  public record AuthenticationResponse(boolean accepted, String reconnectToken, String reason) {}

  public static MessageEnvelope ping(int protocolVersion, UUID requestId) {
    return empty(protocolVersion, MessageType.PING, requestId);
  }

  public static MessageEnvelope pong(int protocolVersion, UUID requestId) {
    return empty(protocolVersion, MessageType.PONG, requestId);
  }

  public static MessageEnvelope disconnect(
      int protocolVersion, UUID requestId, String reason) {
    // A null reason becomes an empty payload, whereas the other text builders throw on null.
    return text(protocolVersion, MessageType.DISCONNECT, requestId, reason == null ? "" : reason);
  }

  public static MessageEnvelope error(int protocolVersion, UUID requestId, String message) {
    return text(protocolVersion, MessageType.ERROR, requestId, message);
  }

  public static String textPayload(MessageEnvelope envelope) {
    // Uses the String constructor, so malformed bytes become replacement characters. Unlike
    // parseAuthResponse, it accepts an envelope of any type.
    return new String(envelope.payload(), StandardCharsets.UTF_8);
  }

  private static MessageEnvelope empty(
      int protocolVersion, MessageType type, UUID requestId) {
    return new MessageEnvelope(protocolVersion, type, requestId, new byte[0]);
  }

  /**
   * Rejects a null value for every text builder that passes its argument through unchanged, such
   * as hello, authRequest and error.
   */
  private static MessageEnvelope text(
      int protocolVersion, MessageType type, UUID requestId, String value) {
    if (value == null) {
      throw new IllegalArgumentException("message value must not be null");
    }
    return new MessageEnvelope(
        protocolVersion, type, requestId, value.getBytes(StandardCharsets.UTF_8));
  }
}
