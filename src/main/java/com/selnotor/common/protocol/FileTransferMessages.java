package com.selnotor.common.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bounded metadata and chunk framing for one-way file transfers.
 *
 * <p>The payload carries only a safe file name, size, SHA-256 digest, offset, and bytes. The
 * receiving application must choose the destination directory and perform a streaming checksum
 * verification before making the completed file visible.
 */
public final class FileTransferMessages {
  public static final long MAX_FILE_BYTES = 2L * 1024L * 1024L * 1024L;
  public static final int MAX_CHUNK_BYTES = 256 * 1024;
  public static final int SHA256_BYTES = 32;
  private static final int MAX_NAME_BYTES = 1024;

  private FileTransferMessages() {}

  public static MessageEnvelope offer(
      int version, UUID transferId, String fileName, long size, byte[] sha256) {
    validateOfferIdentity(transferId, fileName, size, sha256);
    byte[] name = fileName.getBytes(StandardCharsets.UTF_8);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      data.writeShort(name.length);
      data.write(name);
      data.writeLong(size);
      data.write(sha256);
      data.flush();
      return new MessageEnvelope(
          version, MessageType.FILE_TRANSFER_OFFER, transferId, out.toByteArray());
    } catch (IOException exception) {
      throw new IllegalStateException("Unable to encode file transfer offer", exception);
    }
  }

  public static Offer readOffer(MessageEnvelope envelope) {
    requireType(envelope, MessageType.FILE_TRANSFER_OFFER);
    try {
      DataInputStream data = new DataInputStream(new ByteArrayInputStream(envelope.payload()));
      int nameLength = data.readUnsignedShort();
      if (nameLength == 0 || nameLength > MAX_NAME_BYTES) {
        throw new IllegalArgumentException("invalid file name length");
      }
      byte[] encodedName = data.readNBytes(nameLength);
      if (encodedName.length != nameLength) {
        throw new IllegalArgumentException("truncated file name");
      }
      String name =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(java.nio.ByteBuffer.wrap(encodedName))
              .toString();
      long size = data.readLong();
      byte[] sha256 = data.readNBytes(SHA256_BYTES);
      if (data.available() != 0) {
        throw new IllegalArgumentException("trailing offer data");
      }
      Offer offer = new Offer(envelope.requestId(), name, size, sha256);
      validateOfferIdentity(offer.transferId(), offer.fileName(), offer.size(), offer.sha256());
      return offer;
    } catch (IOException exception) {
      throw new IllegalArgumentException("invalid file transfer offer", exception);
    }
  }

  public static MessageEnvelope chunk(
      int version, UUID transferId, long offset, byte[] content) {
    return chunk(version, transferId, offset, content, content == null ? 0 : content.length);
  }

  /**
   * Copies only the first {@code length} bytes. This lets callers reuse a stream buffer without
   * allocating one exactly sized array for every file chunk.
   */
  public static MessageEnvelope chunk(
      int version, UUID transferId, long offset, byte[] content, int length) {
    if (transferId == null
        || offset < 0
        || content == null
        || length <= 0
        || length > content.length
        || length > MAX_CHUNK_BYTES) {
      throw new IllegalArgumentException("invalid file transfer chunk");
    }
    java.nio.ByteBuffer payload = java.nio.ByteBuffer.allocate(8 + 4 + length);
    payload.putLong(offset).putInt(length).put(content, 0, length);
    return new MessageEnvelope(
        version, MessageType.FILE_TRANSFER_CHUNK, transferId, payload.array());
  }

  public static Chunk readChunk(MessageEnvelope envelope) {
    requireType(envelope, MessageType.FILE_TRANSFER_CHUNK);
    try {
      java.nio.ByteBuffer payload = java.nio.ByteBuffer.wrap(envelope.payload());
      if (payload.remaining() < 12) {
        throw new IllegalArgumentException("truncated chunk");
      }
      long offset = payload.getLong();
      int length = payload.getInt();
      if (offset < 0 || length <= 0 || length > MAX_CHUNK_BYTES || payload.remaining() != length) {
        throw new IllegalArgumentException("invalid chunk bounds");
      }
      byte[] content = new byte[length];
      payload.get(content);
      return new Chunk(envelope.requestId(), offset, content);
    } catch (RuntimeException exception) {
      throw new IllegalArgumentException("invalid file transfer chunk", exception);
    }
  }

  /**
   * Stream a chunk's bounded file bytes directly to the receiver without copying them into another
   * byte[]. The 12-byte chunk header is validated and the offset/length fields must describe all
   * remaining payload bytes before any chunk is written.
   */
  public static void appendChunk(
      MessageEnvelope envelope, FileTransferReceiver receiver) throws IOException {
    requireType(envelope, MessageType.FILE_TRANSFER_CHUNK);
    if (receiver == null) {
      throw new IllegalArgumentException("receiver must not be null");
    }
    java.nio.ByteBuffer payload = envelope.openPayloadBuffer();
    if (payload.remaining() < 12) {
      throw new IllegalArgumentException("truncated file transfer chunk");
    }
    long offset = payload.getLong();
    int length = payload.getInt();
    if (offset < 0 || length <= 0 || length > MAX_CHUNK_BYTES || payload.remaining() != length) {
      throw new IllegalArgumentException("invalid file transfer chunk bounds");
    }
    receiver.append(envelope.requestId(), offset, payload.slice().asReadOnlyBuffer());
  }

  public static MessageEnvelope complete(int version, UUID transferId) {
    if (transferId == null) {
      throw new IllegalArgumentException("transfer id must not be null");
    }
    return new MessageEnvelope(
        version, MessageType.FILE_TRANSFER_COMPLETE, transferId, new byte[0]);
  }

  public static MessageEnvelope accepted(int version, UUID transferId) {
    return accepted(version, transferId, 0L);
  }

  /** Accept an offer and tell the sender which byte offset to resume from. */
  public static MessageEnvelope accepted(int version, UUID transferId, long resumeOffset) {
    if (transferId == null || resumeOffset < 0 || resumeOffset > MAX_FILE_BYTES) {
      throw new IllegalArgumentException("invalid file transfer resume offset");
    }
    return new MessageEnvelope(
        version,
        MessageType.FILE_TRANSFER_ACCEPTED,
        transferId,
        java.nio.ByteBuffer.allocate(Long.BYTES).putLong(resumeOffset).array());
  }

  public static long acceptedOffset(MessageEnvelope envelope) {
    requireType(envelope, MessageType.FILE_TRANSFER_ACCEPTED);
    byte[] payload = envelope.payload();
    if (payload.length != Long.BYTES) {
      throw new IllegalArgumentException("invalid accepted transfer offset");
    }
    long offset = java.nio.ByteBuffer.wrap(payload).getLong();
    if (offset < 0 || offset > MAX_FILE_BYTES) {
      throw new IllegalArgumentException("invalid accepted transfer offset");
    }
    return offset;
  }

  /** Generate a deterministic identifier from the complete file identity for resume. */
  public static UUID stableTransferId(String fileName, long size, byte[] sha256) {
    validateOfferFields(fileName, size, sha256);
    String identity = "bitview-file-v1\u0000" + fileName + "\u0000" + size + "\u0000"
        + java.util.HexFormat.of().formatHex(sha256);
    try {
      byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
          .digest(identity.getBytes(StandardCharsets.UTF_8));
      hash[6] = (byte) ((hash[6] & 0x0f) | 0x50);
      hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);
      java.nio.ByteBuffer bytes = java.nio.ByteBuffer.wrap(hash);
      return new UUID(bytes.getLong(), bytes.getLong());
    } catch (java.security.NoSuchAlgorithmException exception) {
      throw new IllegalStateException("SHA-256 is unavailable", exception);
    }
  }

  public static MessageEnvelope result(int version, UUID transferId, boolean success) {
    if (transferId == null) {
      throw new IllegalArgumentException("transfer id must not be null");
    }
    return new MessageEnvelope(
        version,
        MessageType.FILE_TRANSFER_RESULT,
        transferId,
        MessageCodec.utf8(success ? "success" : "failed"));
  }

  public static boolean resultSucceeded(MessageEnvelope envelope) {
    requireType(envelope, MessageType.FILE_TRANSFER_RESULT);
    String value = MessageCodec.utf8(envelope.payload());
    if (!value.equals("success") && !value.equals("failed")) {
      throw new IllegalArgumentException("invalid file transfer result");
    }
    return value.equals("success");
  }

  private static void validateOfferIdentity(
      UUID transferId, String fileName, long size, byte[] sha256) {
    validateOfferFields(fileName, size, sha256);
    if (transferId == null
        || !transferId.equals(stableTransferId(fileName, size, sha256))) {
      throw new IllegalArgumentException("transfer id does not match file identity");
    }
  }

  private static void validateOfferFields(String fileName, long size, byte[] sha256) {
    if (fileName == null
        || fileName.isBlank()
        || size < 0
        || size > MAX_FILE_BYTES
        || sha256 == null
        || sha256.length != SHA256_BYTES) {
      throw new IllegalArgumentException("invalid file transfer offer");
    }
    if (fileName.equals(".")
        || fileName.equals("..")
        || fileName.indexOf('/') >= 0
        || fileName.indexOf('\\') >= 0
        || fileName.chars().anyMatch(Character::isISOControl)
        || fileName.chars().anyMatch(c -> "<>:\"|?*".indexOf(c) >= 0)
        || fileName.endsWith(".")
        || fileName.endsWith(" ")
        || isWindowsReservedName(fileName)
        || fileName.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
      throw new IllegalArgumentException("file name must be a safe basename");
    }
  }

  private static boolean isWindowsReservedName(String fileName) {
    String stem = fileName.split("\\.", 2)[0].toUpperCase(java.util.Locale.ROOT);
    return stem.equals("CON")
        || stem.equals("PRN")
        || stem.equals("AUX")
        || stem.equals("NUL")
        || stem.matches("COM[1-9]")
        || stem.matches("LPT[1-9]");
  }

  private static void requireType(MessageEnvelope envelope, MessageType expected) {
    if (envelope == null || envelope.type() != expected) {
      throw new IllegalArgumentException("expected " + expected);
    }
  }

  public record Offer(UUID transferId, String fileName, long size, byte[] sha256) {
    public Offer {
      validateOfferIdentity(transferId, fileName, size, sha256);
      sha256 = Arrays.copyOf(sha256, sha256.length);
    }

    public byte[] sha256() {
      return Arrays.copyOf(sha256, sha256.length);
    }
  }

  public record Chunk(UUID transferId, long offset, byte[] content) {
    public Chunk {
      if (transferId == null
          || offset < 0
          || content == null
          || content.length == 0
          || content.length > MAX_CHUNK_BYTES) {
        throw new IllegalArgumentException("invalid file transfer chunk");
      }
      content = Arrays.copyOf(content, content.length);
    }

    public byte[] content() {
      return Arrays.copyOf(content, content.length);
    }
  }
}
