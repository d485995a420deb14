/*
 * Writes the chunks of one offered file, strictly in order, to a locked ".part" staging file in
 * the destination's directory. On finish it re-reads that file, compares its SHA-256 with the
 * offer and moves it over the destination. The constructor either creates the staging file or
 * reopens an existing one and positions the channel after its bytes, so receivedBytes reports
 * where sending should resume. append, finish, receivedBytes and close synchronize on the instance
 * and share the received counter and the closed and completed flags. Once finish or close has run,
 * append and finish throw.
 */
package com.selnotor.common.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.UUID;

/**
 * Streams chunks to a staging file beside the destination and verifies all content before moving
 * it into place. A staging file that fails verification is deleted; link or folder destinations
 * and non-regular staging paths are rejected.
 */
public final class FileTransferReceiver implements AutoCloseable {
  private final FileTransferMessages.Offer offer;
  private final Path destination;
  private final Path temporary;
  private final java.nio.channels.FileChannel output;
  /**
   * This lock is held for the receiver's lifetime and is released when the output channel closes.
   */
  private final java.nio.channels.FileLock stagingLock;
  /**
   * Count of bytes now in the staging file. It is also the only offset the next chunk may start
   * at.
   */
  private long received;
  private boolean completed;
  private boolean closed;

  public FileTransferReceiver(FileTransferMessages.Offer offer, Path destination)
      throws IOException {
    this.offer = Objects.requireNonNull(offer, "offer");
    // Made absolute first, so a bare name like "report.txt" still has a parent directory instead
    // of a null parent.
    this.destination = Objects.requireNonNull(destination, "destination").toAbsolutePath().normalize();
    Path parent = this.destination.getParent();
    if (parent == null || !Files.isDirectory(parent)) {
      throw new IOException("destination must be in an existing directory");
    }
    // NOFOLLOW_LINKS means a symlink that points at a regular file is still rejected. A
    // destination that does not exist yet is allowed.
    if (Files.exists(this.destination, java.nio.file.LinkOption.NOFOLLOW_LINKS)
        && (Files.isSymbolicLink(this.destination)
            || !Files.isRegularFile(this.destination, java.nio.file.LinkOption.NOFOLLOW_LINKS))) {
      throw new IOException("destination must be a regular file, not a link or folder");
    }
    // The staging file lives beside the destination so a later transfer can resume from it.
    this.temporary = parent.resolve(".selnotor-" + offer.transferId() + ".part");
    java.nio.channels.FileChannel opened = null;
    java.nio.channels.FileLock acquired = null;
    long existingBytes = 0L;
    try {
      if (Files.exists(temporary, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
        if (!Files.isRegularFile(temporary, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
          throw new IOException("transfer staging path is not a regular file");
        }
        opened = java.nio.channels.FileChannel.open(
            temporary,
            StandardOpenOption.WRITE,
            java.nio.file.LinkOption.NOFOLLOW_LINKS);
        // tryLock returns null when another process holds the lock. A lock already held in this
        // JVM throws OverlappingFileLockException instead, which is caught below. Both cases are
        // reported as an active transfer.
        acquired = opened.tryLock();
        if (acquired == null) {
          throw new IOException("file transfer is already active for this destination");
        }
        existingBytes = Files.size(temporary);
        // Existing bytes are counted as already received. For an offer of 1000 bytes, a 400-byte
        // staging file resumes at 400, while a 1200-byte one throws.
        if (existingBytes > offer.size()) {
          throw new IOException("partial transfer exceeds offered size");
        }
        opened.position(existingBytes);
      } else {
        // CREATE_NEW fails if the path appeared after the exists check, instead of opening that
        // file.
        opened = java.nio.channels.FileChannel.open(
            temporary,
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
            java.nio.file.LinkOption.NOFOLLOW_LINKS);
        acquired = opened.tryLock();
        if (acquired == null) {
          throw new IOException("file transfer is already active for this destination");
        }
      }
    } catch (java.nio.channels.OverlappingFileLockException exception) {
      // The fields are not assigned yet, so whatever this attempt opened must be released here.
      closeAfterFailedLock(acquired, opened);
      throw new IOException("file transfer is already active for this destination", exception);
    } catch (IOException exception) {
      closeAfterFailedLock(acquired, opened);
      throw new IOException("unable to create transfer staging file", exception);
    }
    this.output = opened;
    this.stagingLock = acquired;
    this.received = existingBytes;
  }

  public synchronized void append(FileTransferMessages.Chunk chunk) throws IOException {
    append(chunk.transferId(), chunk.offset(), java.nio.ByteBuffer.wrap(chunk.content()));
  }

  synchronized void append(
      UUID transferId, long offset, java.nio.ByteBuffer chunk) throws IOException {
    ensureOpen();
    // Offsets must be contiguous. After 262144 bytes the next chunk must start at 262144, so a
    // repeated or skipped chunk throws.
    if (transferId == null
        || !offer.transferId().equals(transferId)
        || offset != received) {
      throw new IOException(
          "file transfer chunk is out of order or belongs to another transfer");
    }
    if (chunk == null
        || !chunk.hasRemaining()
        || chunk.remaining() > FileTransferMessages.MAX_CHUNK_BYTES
        || chunk.remaining() > offer.size() - received) {
      throw new IOException("file transfer chunk exceeds offered size or limit");
    }
    // The length is captured before writing, because the write loop drains remaining() to zero.
    int length = chunk.remaining();
    while (chunk.hasRemaining()) {
      // FileChannel.write may write fewer bytes than remain, hence the loop.
      output.write(chunk);
    }
    received += length;
  }

  public synchronized Path finish() throws IOException {
    ensureOpen();
    if (received != offer.size()) {
      throw new IOException("file transfer ended before the offered size was received");
    }
    // Data is forced to disk and the channel closed before hashing. Setting closed means that even
    // a failed verification leaves the receiver unusable, and close becomes a no-op.
    output.force(true);
    output.close();
    closed = true;
    try {
      MessageDigest digest;
      try (InputStream input = Files.newInputStream(temporary)) {
        digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          digest.update(buffer, 0, count);
        }
      } catch (NoSuchAlgorithmException exception) {
        throw new IllegalStateException("SHA-256 is unavailable", exception);
      }
      // The whole digest is compared. A mismatch reaches the catch below, which deletes the
      // staging file.
      if (!MessageDigest.isEqual(digest.digest(), offer.sha256())) {
        throw new IOException("file transfer SHA-256 does not match the offer");
      }
      // REPLACE_EXISTING overwrites a destination that the constructor already confirmed was a
      // regular file, not a link or folder.
      Files.move(
          temporary,
          destination,
          java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException exception) {
      // After a failed read, a digest mismatch or a failed move, the staging file is deleted, so
      // the next receiver for this transfer starts again at offset 0.
      Files.deleteIfExists(temporary);
      throw exception;
    }
    completed = true;
    return destination;
  }

  public synchronized long receivedBytes() {
    return received;
  }

  /**
   * Not synchronized, since it reads only the final offer field.
   */
  public UUID transferId() {
    return offer.transferId();
  }

  private void ensureOpen() throws IOException {
    if (closed || completed) {
      throw new IOException("file transfer receiver is closed");
    }
  }

  /**
   * Errors while releasing are swallowed so the caller sees the original staging failure.
   */
  private static void closeAfterFailedLock(
      java.nio.channels.FileLock lock, java.nio.channels.FileChannel channel) {
    if (lock != null) {
      try {
        lock.release();
      } catch (IOException ignored) {
        // Preserve the original staging failure.
      }
    }
    if (channel != null) {
      try {
        channel.close();
      } catch (IOException ignored) {
        // Preserve the original staging failure.
      }
    }
  }

  @Override
  public synchronized void close() throws IOException {
    // finish already sets closed, so calling close after finish does nothing.
    if (closed) {
      return;
    }
    closed = true;
    try {
      // Written bytes stay on disk so the transfer can resume from the received offset.
      output.force(true);
    } finally {
      // Closing inside finally releases the channel and its lock even when force fails.
      output.close();
    }
  }
}
