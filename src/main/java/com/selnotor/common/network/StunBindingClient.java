/*
 * Asks a STUN server over UDP which public IPv4 address and port it sees for this host, and
 * returns them as a StunEndpoint. query builds a 20-byte Binding request with a random transaction
 * id and sends it from a fresh ephemeral socket. It then reads datagrams until one passes matches.
 * parseResponse walks the attributes after the 20-byte header and hands the first mapped-address
 * attribute to parseAddress for decoding. Calls share no state except the SecureRandom.
 */
package com.selnotor.common.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;

public final class StunBindingClient {
    /**
     * Fixed STUN cookie carried in bytes 4 to 7 of every message; it is also the key for decoding
     * XOR-MAPPED-ADDRESS.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;
    private static final int BINDING_REQUEST = 0x0001;
    private static final int BINDING_SUCCESS = 0x0101;
    private static final int XOR_MAPPED_ADDRESS = 0x0020;
    private static final int MAPPED_ADDRESS = 0x0001;

    /**
     * Shared across calls so each request gets an unpredictable 12-byte transaction id, which a
     * reply must echo back.
     */
    private final static SecureRandom RANDOM = new SecureRandom();

    private StunBindingClient() {}

    public static StunEndpoint query(
            final InetSocketAddress server,
            final Duration timeout) throws IOException {
        // The upper bound exists because setSoTimeout takes an int number of milliseconds, and the
        // cast below would otherwise wrap.
        if (server == null || timeout == null || timeout.isZero()
                || timeout.isNegative()
                || timeout.toMillis() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "server and positive timeout are required");
        }
        final byte[] transactionId = new byte[12];
        RANDOM.nextBytes(transactionId);
        // The header is the type, then a body length of zero because this request carries no
        // attributes, then the cookie, then the transaction id: 2+2+4+12 = 20 bytes in network
        // order.
        final ByteBuffer request = ByteBuffer.allocate(20)
                .order(ByteOrder.BIG_ENDIAN)
                .putShort((short) BINDING_REQUEST)
                .putShort((short) 0)
                .putInt(MAGIC_COOKIE)
                .put(transactionId);

        // An unbound DatagramSocket takes an ephemeral local port, and that port is what the
        // server reports back; try-with-resources closes the socket on every exit.
        try (final var socket = new DatagramSocket()) {
            socket.setSoTimeout((int) timeout.toMillis());
            final byte[] requestBytes = request.array();
            socket.send(new DatagramPacket(
                    requestBytes,
                    requestBytes.length,
                    server));
            final byte[] responseBytes = new byte[2048];
            // Unmatched datagrams are thrown away until this deadline passes. Each receive also
            // has its own socket timeout, which ends the wait with an IOException.
            final long deadline =
                    System.nanoTime() + timeout.toNanos();
            while (true) {
                final var response = new DatagramPacket(
                        responseBytes,
                        responseBytes.length);
                try {
                    socket.receive(response);
                } catch (SocketTimeoutException exception) {
                    throw new IOException(
                            "STUN binding request timed out", exception);
                }
                // Short or unrelated datagrams are skipped rather than parsed, for example a late
                // reply to an earlier request.
                if (response.getLength() < 20
                        || !matches(response.getData(),
                        response.getLength(), transactionId)) {
                    if (System.nanoTime() >= deadline) {
                        throw new IOException(
                                "STUN response transaction mismatch");
                    }
                    continue;
                }
                return parseResponse(
                        response.getData(), response.getLength());
            }
        }
    }

    private static boolean matches(
            final byte[] message,
            final int length,
            final byte[] transactionId) {
        final var buffer = ByteBuffer.wrap(message, 0, length)
                .order(ByteOrder.BIG_ENDIAN);
        // The type is read unsigned, but the body length is read as a signed short. A value at or
        // above 0x8000 therefore comes out negative and is rejected.
        final int type = Short.toUnsignedInt(buffer.getShort());
        final int bodyLength = buffer.getShort();
        final int cookie = buffer.getInt();
        // Only a Binding success response counts, and bytes 8 to 19 must equal the transaction id
        // that was sent.
        return type == BINDING_SUCCESS
                && bodyLength >= 0
                && cookie == MAGIC_COOKIE
                && Arrays.equals(
                Arrays.copyOfRange(message, 8, 20), transactionId);
    }

    private static StunEndpoint parseResponse(
            final byte[] message,
            final int length) throws IOException {
        // Parsing covers everything in the received datagram after the header; the header's length
        // field is not used to bound it.
        final var buffer = ByteBuffer.wrap(
                message, 20, length - 20).order(ByteOrder.BIG_ENDIAN);
        while (buffer.remaining() >= 4) {
            final int type =
                    Short.toUnsignedInt(buffer.getShort());
            final int valueLength =
                    Short.toUnsignedInt(buffer.getShort());
            if (valueLength > buffer.remaining()) {
                throw new IOException(
                        "invalid STUN attribute length");
            }
            final byte[] value = new byte[valueLength];
            buffer.get(value);
            // Each attribute value is padded to a 4-byte boundary. A length of 8 gives 0 padding
            // and a length of 5 gives 3, so the next attribute starts at an aligned offset.
            final int padding = (4 - valueLength % 4) % 4;
            if (padding > buffer.remaining()) {
                throw new IOException(
                        "invalid STUN attribute padding");
            }
            buffer.position(buffer.position() + padding);
            // The first mapped-address attribute of either kind wins; all other attribute types
            // are skipped.
            if (type == XOR_MAPPED_ADDRESS) {
                return parseAddress(value, true);
            }
            if (type == MAPPED_ADDRESS) {
                return parseAddress(value, false);
            }
        }
        throw new IOException(
                "STUN response has no mapped address");
    }

    private static StunEndpoint parseAddress(
            final byte[] value,
            final boolean xor) throws IOException {
        // Byte 1 is the address family, where 1 means IPv4. Eight bytes cover the reserved byte,
        // the family, the port and the four address bytes.
        if (value.length < 8 || value[1] != 1) {
            throw new IOException(
                    "only IPv4 STUN mapped addresses are supported");
        }
        int port = ((value[2] & 0xFF) << 8)
                | (value[3] & 0xFF);
        int address = ((value[4] & 0xFF) << 24)
                | ((value[5] & 0xFF) << 16)
                | ((value[6] & 0xFF) << 8)
                | (value[7] & 0xFF);
        // XOR-MAPPED-ADDRESS masks both values. The port is XORed with the cookie's high 16 bits
        // (0x2112) and the address with the whole cookie. For example, a wire port of 0x3112
        // decodes to 0x1000, which is port 4096.
        if (xor) {
            port ^= MAGIC_COOKIE >>> 16;
            address ^= MAGIC_COOKIE;
        }
        final byte[] bytes =
                ByteBuffer.allocate(4).putInt(address).array();
        return new StunEndpoint(
                InetAddress.getByAddress(bytes), port);
    }

    public record StunEndpoint(InetAddress address, int port) {
        /**
         * Rejects a null address and any port outside 1 to 65535. So a decoded port of 0 makes
         * parseAddress throw IllegalArgumentException, not IOException.
         */
        public StunEndpoint {
            if (address == null || port < 1 || port > 65535) {
                throw new IllegalArgumentException(
                        "valid address and port are required");
            }
        }
    }
}
