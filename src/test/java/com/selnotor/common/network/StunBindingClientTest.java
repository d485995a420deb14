/*
 * Starts turnserver as a STUN-only server on a free loopback UDP port, retries
 * StunBindingClient.query until the server answers with the mapped address, then stops the server
 * and checks that the same query now fails with its timeout message.
 */
package com.selnotor.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class StunBindingClientTest {
    @Test
    void learnsTheMappedAddressFromCoturnAndTimesOutWithoutAServer() throws Exception {
        int port;
        // Binding to port 0 and closing again yields a free UDP port number, but reserves nothing.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        // Debian's coturn as a plain STUN server on loopback.
        Process coturn = new ProcessBuilder("turnserver", "-n", "--stun-only", "--no-cli", "--no-tls", "--no-dtls",
                "--listening-ip=127.0.0.1", "--listening-port=" + port, "--log-file=stdout")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            InetSocketAddress server = new InetSocketAddress("127.0.0.1", port);
            StunBindingClient.StunEndpoint mapped = null;
            // The server needs a moment to bind; a query before that times out.
            for (int attempt = 0; mapped == null && attempt < 20; attempt++) {
                try {
                    mapped = StunBindingClient.query(server, Duration.ofMillis(500));
                } catch (IOException notYet) {
                    Thread.sleep(200);
                }
            }
            // Seen from loopback, the client's mapped address is the loopback address.
            assertEquals(InetAddress.getLoopbackAddress(), mapped.address());
        } finally {
            coturn.destroy();
            coturn.waitFor();
        }
        // After waitFor nothing listens on the port, so the query waits 300 ms and then throws.
        IOException timedOut = assertThrows(IOException.class,
                () -> StunBindingClient.query(new InetSocketAddress("127.0.0.1", port), Duration.ofMillis(300)));
        assertEquals("STUN binding request timed out", timedOut.getMessage());
    }
}
