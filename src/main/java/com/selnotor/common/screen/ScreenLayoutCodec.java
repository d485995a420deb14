/*
 * Writes a list of one to sixteen displays as a magic int and an unsigned-short count. Each
 * display follows as its index, a length-prefixed UTF-8 name and four ints for position and size;
 * decode reads the same layout back. Decode bounds the payload size, the count and each name
 * length before reading. It also requires the input to end exactly after the last display and
 * turns record validation failures into IOException. Decode returns an unmodifiable list.
 */
package com.selnotor.common.screen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic big-endian codec for display layouts. It decodes without
 * Java serialization.
 */
public final class ScreenLayoutCodec {
    private static final int MAGIC = 0x42564C31; // BVL1
    private static final int MAX_DISPLAYS = 16;
    /**
     * Display compares this limit to the name's char count, while encode and decode compare it to
     * the UTF-8 byte count.
     */
    private static final int MAX_NAME_BYTES = 256;

    public record Display(
            int index,
            String name,
            int x,
            int y,
            int width,
            int height
    ) {
        public Display {
            if (index < 0 || name == null || name.isBlank()
                    || name.length() > MAX_NAME_BYTES || width <= 0 || height <= 0) {
                throw new IllegalArgumentException("invalid display layout");
            }
        }

        @Override
        public String toString() {
            // Uses a one-based number, so index 0 prints as Screen 1.
            return "Screen " + (index + 1) + " · " + width + " × " + height;
        }
    }

    private ScreenLayoutCodec() {
    }

    public static byte[] encode(List<Display> displays) throws IOException {
        if (displays == null || displays.isEmpty() || displays.size() > MAX_DISPLAYS) {
            throw new IllegalArgumentException("display layout must contain 1–" + MAX_DISPLAYS + " displays");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            // writeShort keeps the low 16 bits, which is enough because the count was already
            // checked to be at most 16.
            out.writeShort(displays.size());
            for (Display display : displays) {
                byte[] name = display.name().getBytes(StandardCharsets.UTF_8);
                if (name.length == 0 || name.length > MAX_NAME_BYTES) {
                    throw new IllegalArgumentException("invalid display name");
                }
                // Only the low 16 bits are written and decode reads them as unsigned, so an index
                // survives the round trip only within 0..65,535.
                out.writeShort(display.index());
                out.writeShort(name.length);
                out.write(name);
                out.writeInt(display.x());
                out.writeInt(display.y());
                out.writeInt(display.width());
                out.writeInt(display.height());
            }
        }
        return bytes.toByteArray();
    }

    public static List<Display> decode(byte[] payload) throws IOException {
        // Rejects arrays shorter than six bytes (magic plus count) or longer than 8192 before any
        // parsing. Payloads that are too short for their displays fail later with EOFException.
        if (payload == null || payload.length < 6 || payload.length > 8192) {
            throw new IOException("invalid screen layout size");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("invalid screen layout signature");
            }
            int count = in.readUnsignedShort();
            if (count < 1 || count > MAX_DISPLAYS) {
                throw new IOException("invalid display count");
            }
            List<Display> result = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int index = in.readUnsignedShort();
                int nameLength = in.readUnsignedShort();
                if (nameLength < 1 || nameLength > MAX_NAME_BYTES) {
                    throw new IOException("invalid display name length");
                }
                byte[] name = in.readNBytes(nameLength);
                if (name.length != nameLength) {
                    throw new IOException("truncated display name");
                }
                // Java evaluates arguments left to right, so the four ints are read as x, y, width
                // and height in wire order.
                result.add(new Display(index,
                        new String(name, StandardCharsets.UTF_8),
                        in.readInt(), in.readInt(), in.readInt(), in.readInt()));
            }
            // available() on a byte-array stream counts the unread bytes, so any leftover after
            // the last display fails decoding.
            if (in.available() != 0) {
                throw new IOException("trailing bytes in screen layout");
            }
            return List.copyOf(result);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("invalid screen layout", invalid);
        }
    }
}
