/*
 * Converts screen frames to and from one byte array. Encode checks the fields, sizes a ByteBuffer
 * exactly and writes the fields in a fixed order; decode reads them back through DataInputStream.
 * readHeader checks the magic value and that the bytes left equal the declared image length.
 * Decode then reads the image and reports any failure as IllegalArgumentException. The format name
 * is written by hand in the modified UTF-8 that DataInputStream.readUTF expects, which keeps both
 * sides byte-compatible.
 */
package com.selnotor.common.screen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.time.Instant;

/**
 * Binary codec for screen frames.
 *
 * <p>Wire layout: magic int, width/height ints, scale X/Y
 * doubles, format UTF, capture timestamp long, encoded image length int, and
 * encoded image bytes. All integers use network byte order.</p>
 */
public final class ScreenFrameCodec {
    private static final int MAGIC = 0x42564631; // BVF1
    /**
     * Bound enforced by encode, Header and readHeader, which caps how many image bytes decode will
     * read for one frame.
     */
    public static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;

    private ScreenFrameCodec() {
    }

    /**
     * Metadata read ahead of the image. Its constructor rejects the same bad fields as encode and
     * keeps imageLength within 1..MAX_IMAGE_BYTES.
     */
    public record Header(
            int width,
            int height,
            double scaleX,
            double scaleY,
            String format,
            Instant capturedAt,
            int imageLength
    ) {
        public Header {
            if (width <= 0 || height <= 0 || scaleX <= 0 || scaleY <= 0
                    || format == null || format.isBlank() || capturedAt == null
                    || imageLength <= 0 || imageLength > MAX_IMAGE_BYTES) {
                throw new IllegalArgumentException("invalid screen frame header");
            }
        }
    }

    /**
     * Uses the payload's own image array rather than the copying accessor; the buffer put still
     * copies it into the output.
     */
    public static byte[] encode(ScreenFramePayload frame) {
        return encode(frame.width(), frame.height(), frame.scaleX(), frame.scaleY(),
                frame.format(), frame.capturedAt(), frame.encodedImageInternal());
    }

    public static byte[] encode(
            int width,
            int height,
            double scaleX,
            double scaleY,
            String format,
            Instant capturedAt,
            byte[] image
    ) {
        if (width <= 0 || height <= 0 || scaleX <= 0 || scaleY <= 0
                || format == null || format.isBlank() || capturedAt == null
                || image == null || image.length == 0) {
            throw new IllegalArgumentException("invalid screen frame fields");
        }
        if (image.length > MAX_IMAGE_BYTES) {
            throw new IllegalArgumentException("screen frame exceeds maximum image size");
        }
        // readUTF takes a two-byte unsigned length prefix, so a name longer than 65,535 encoded
        // bytes cannot be written.
        int formatBytes = modifiedUtfLength(format);
        if (formatBytes > 65_535) {
            throw new IllegalStateException(
                    "unable to encode screen frame",
                    new UTFDataFormatException("encoded format name is too long: "
                            + formatBytes
                            + " bytes")
            );
        }
        // Exact size of the output: three ints, two doubles, the name length prefix and bytes, the
        // epoch-millis long, the image length int and the image. Example: format "png" with a
        // 100-byte image gives 12 + 16 + 2 + 3 + 8 + 4 + 100 = 145 bytes.
        int capacity = Integer.BYTES * 3
                + Double.BYTES * 2
                + Short.BYTES
                + formatBytes
                + Long.BYTES
                + Integer.BYTES
                + image.length;
        ByteBuffer output = ByteBuffer.allocate(capacity);
        output.putInt(MAGIC);
        output.putInt(width);
        output.putInt(height);
        output.putDouble(scaleX);
        output.putDouble(scaleY);
        putModifiedUtf(output, format, formatBytes);
        // toEpochMilli truncates, so any sub-millisecond part of capturedAt is lost on the round
        // trip.
        output.putLong(capturedAt.toEpochMilli());
        output.putInt(image.length);
        output.put(image);
        // The buffer is filled exactly to capacity, so its whole backing array is the frame.
        return output.array();
    }

    /**
     * Counts bytes as modified UTF-8: U+0001..U+007F take one byte, U+0000 and anything up to
     * U+07FF take two, and the rest take three. Each surrogate half counts on its own as three.
     */
    private static int modifiedUtfLength(String value) {
        int length = 0;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            length += character >= 0x0001 && character <= 0x007F
                    ? 1
                    : character <= 0x07FF ? 2 : 3;
        }
        return length;
    }

    private static void putModifiedUtf(
            ByteBuffer output,
            String value,
            int encodedLength
    ) {
        // The cast keeps the low 16 bits, which hold the whole length because encode has already
        // capped it at 65,535; readUTF reads it back as unsigned.
        output.putShort((short) encodedLength);
        for (int index = 0; index < value.length(); index++) {
            int character = value.charAt(index);
            // A zero char falls to the two-byte branch and becomes 0xC0 0x80, so the encoded name
            // has no zero byte.
            if (character >= 0x0001 && character <= 0x007F) {
                output.put((byte) character);
            } else if (character <= 0x07FF) {
                output.put((byte) (0xC0 | ((character >> 6) & 0x1F)));
                output.put((byte) (0x80 | (character & 0x3F)));
            } else {
                output.put((byte) (0xE0 | ((character >> 12) & 0x0F)));
                output.put((byte) (0x80 | ((character >> 6) & 0x3F)));
                output.put((byte) (0x80 | (character & 0x3F)));
            }
        }
    }

    public static ScreenFramePayload decode(byte[] encoded) {
        if (encoded == null || encoded.length == 0) {
            throw new IllegalArgumentException("encoded screen frame must not be empty");
        }
        return decode(new ByteArrayInputStream(encoded));
    }

    public static ScreenFramePayload decode(ByteArrayInputStream encoded) {
        if (encoded == null || encoded.available() == 0) {
            throw new IllegalArgumentException("encoded screen frame must not be empty");
        }
        try {
            Header header = readHeader(encoded);
            // readNBytes returns fewer bytes only at end of stream. readHeader has already matched
            // the remaining count, so this guards a short read.
            byte[] image = encoded.readNBytes(header.imageLength());
            if (image.length != header.imageLength()) {
                throw new EOFException("screen frame image is truncated");
            }
            if (encoded.available() != 0) {
                throw new IllegalArgumentException("trailing bytes after screen frame");
            }
            return new ScreenFramePayload(header.width(), header.height(), header.scaleX(), header.scaleY(),
                    header.format(), header.capturedAt(), image);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalArgumentException("invalid encoded screen frame", exception);
        }
    }

    /** Reads metadata up to, but excluding, an image length-matched payload. */
    public static Header readHeader(ByteArrayInputStream encoded) throws IOException {
        if (encoded == null || encoded.available() == 0) {
            throw new IllegalArgumentException("encoded screen frame must not be empty");
        }
        // The wrapper is not closed, which leaves the caller's stream positioned just after the
        // length field, ready for the image bytes.
        DataInputStream in = new DataInputStream(encoded);
        int magic = in.readInt();
        if (magic != MAGIC) {
            throw new IllegalArgumentException("invalid screen frame magic");
        }
        int width = in.readInt();
        int height = in.readInt();
        double scaleX = in.readDouble();
        double scaleY = in.readDouble();
        // Reads the two-byte length prefix and then the modified UTF-8 bytes written by
        // putModifiedUtf.
        String format = in.readUTF();
        Instant capturedAt = Instant.ofEpochMilli(in.readLong());
        int imageLength = in.readInt();
        if (imageLength <= 0 || imageLength > MAX_IMAGE_BYTES) {
            throw new IllegalArgumentException("invalid screen image length");
        }
        // The stream must end exactly after the image. A shorter or longer remainder is rejected
        // here, before any image bytes are read.
        if (encoded.available() != imageLength) {
            throw new IllegalArgumentException("invalid screen image byte count");
        }
        // Header's constructor still rejects a non-positive width, height or scale and a blank
        // format.
        return new Header(width, height, scaleX, scaleY, format, capturedAt, imageLength);
    }
}
