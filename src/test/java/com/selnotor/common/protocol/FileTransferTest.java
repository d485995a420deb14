/*
 * Tests the file transfer flow end to end. Messages are built by FileTransferMessages and passed
 * through the MessageCodec wire form, then fed to a FileTransferReceiver. The receiver stages the
 * bytes and, on finish, checks the SHA-256 digest before producing the destination file. The tests
 * cover resuming after an interruption, cleanup after a digest mismatch, and the names, ids and
 * chunk sizes the builders refuse.
 */
package com.selnotor.common.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTransferTest {
  private static final int CHUNK = FileTransferMessages.MAX_CHUNK_BYTES;

  @TempDir
  Path dir;

  /**
   * Encodes and then decodes each message, so every assertion also covers how the codec serializes
   * it.
   */
  private static MessageEnvelope wire(MessageEnvelope envelope) throws IOException {
    return MessageCodec.read(new ByteArrayInputStream(MessageCodec.encode(envelope)));
  }

  @Test
  void transfersResumesAndMovesTheVerifiedFileIntoPlace() throws Exception {
    byte[] content = new byte[CHUNK * 2 + 100];
    new Random(1).nextBytes(content);
    byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(content);
    // The same name, size and digest always give this id, and an offer must carry exactly it, as
    // the last test shows.
    UUID id = FileTransferMessages.stableTransferId("report.bin", content.length, sha256);
    FileTransferMessages.Offer offer =
        FileTransferMessages.readOffer(wire(FileTransferMessages.offer(1, id, "report.bin", content.length, sha256)));
    Path destination = dir.resolve(offer.fileName());

    try (FileTransferReceiver first = new FileTransferReceiver(offer, destination)) {
      FileTransferMessages.appendChunk(wire(FileTransferMessages.chunk(1, id, 0, content, CHUNK)), first);
      // A second receiver for the same transfer is refused while the first holds the staging file.
      assertThrows(IOException.class, () -> new FileTransferReceiver(offer, destination));
      // Finishing has to fail here, because only CHUNK of the CHUNK * 2 + 100 bytes are staged.
      assertThrows(IOException.class, first::finish);
    }

    // Opened after the first receiver closed, it reports the CHUNK bytes already staged, and the
    // accepted message tells the sender to resume there.
    try (FileTransferReceiver resumed = new FileTransferReceiver(offer, destination)) {
      long offset = FileTransferMessages.acceptedOffset(wire(FileTransferMessages.accepted(1, id, resumed.receivedBytes())));
      assertEquals(CHUNK, offset);
      // A chunk at offset 0 no longer matches the staged length and is refused with an
      // IOException.
      assertThrows(IOException.class, () -> FileTransferMessages.appendChunk(
          FileTransferMessages.chunk(1, id, 0, content, 10), resumed));
      while (offset < content.length) {
        // Starting at CHUNK, this sends one full part of CHUNK bytes and then a last part of 100
        // bytes, leaving offset equal to content.length.
        byte[] part = Arrays.copyOfRange(content, (int) offset, (int) Math.min(content.length, offset + CHUNK));
        resumed.append(FileTransferMessages.readChunk(wire(FileTransferMessages.chunk(1, id, offset, part))));
        offset += part.length;
      }
      assertEquals(MessageType.FILE_TRANSFER_COMPLETE,
          wire(FileTransferMessages.complete(1, id)).type());
      assertEquals(destination, resumed.finish());
    }
    assertArrayEquals(content, Files.readAllBytes(destination));
    assertTrue(FileTransferMessages.resultSucceeded(wire(FileTransferMessages.result(1, id, true))));
    assertFalse(FileTransferMessages.resultSucceeded(FileTransferMessages.result(1, id, false)));
    // Only the destination is left in the directory, so the staging file did not outlive a
    // successful finish.
    try (var staging = Files.list(dir)) {
      assertEquals(1, staging.count());
    }
  }

  @Test
  void digestMismatchDeletesTheStagingFile() throws Exception {
    byte[] content = "hello".getBytes();
    // Thirty-two bytes, the length of a SHA-256 digest, not computed from the content, so the
    // check in finish fails.
    byte[] wrong = new byte[32];
    UUID id = FileTransferMessages.stableTransferId("a.txt", content.length, wrong);
    FileTransferMessages.Offer offer = new FileTransferMessages.Offer(id, "a.txt", content.length, wrong);
    try (FileTransferReceiver receiver = new FileTransferReceiver(offer, dir.resolve("a.txt"))) {
      receiver.append(new FileTransferMessages.Chunk(id, 0, content));
      assertThrows(IOException.class, receiver::finish);
    }
    // A failed finish leaves neither a staging file nor a destination behind.
    try (var left = Files.list(dir)) {
      assertEquals(0, left.count());
    }
  }

  @Test
  void offersRejectUnsafeNamesAndForeignIds() {
    byte[] sha256 = new byte[32];
    // Each of these is refused before an id is made: parent traversal, a reserved device name, a
    // colon, a trailing dot and a bare "..".
    for (String name : new String[] {"../x", "CON.txt", "a:b", "dot.", ".."}) {
      assertThrows(IllegalArgumentException.class,
          () -> FileTransferMessages.stableTransferId(name, 1, sha256), name);
    }
    // A random id is not the stable id for this name, size and digest, so the offer is refused.
    assertThrows(IllegalArgumentException.class,
        () -> FileTransferMessages.offer(1, UUID.randomUUID(), "a.txt", 1, sha256));
    // One byte over the chunk limit is refused when the message is built.
    assertThrows(IllegalArgumentException.class,
        () -> FileTransferMessages.chunk(1, UUID.randomUUID(), 0, new byte[CHUNK + 1]));
  }
}
