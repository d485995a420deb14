package com.selnotor.common.protocol;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * One framed message. The payload is copied in and out, so neither side can change the other's
 * bytes.
 */
public record MessageEnvelope(int version, MessageType type, UUID requestId, byte[] payload) {
  public MessageEnvelope {
    if (type == null || requestId == null || payload == null) {
      throw new IllegalArgumentException("message type, request id and payload are required");
    }
    payload = Arrays.copyOf(payload, payload.length);
  }

  @Override
  public byte[] payload() {
    return Arrays.copyOf(payload, payload.length);
  }

  /** Read-only view of the payload without a copy, for large chunks. */
  public ByteBuffer openPayloadBuffer() {
    return ByteBuffer.wrap(payload).asReadOnlyBuffer();
  }
}
