/*
 * Runs one relay connection after authentication. It reads a single join request and pairs the
 * connection, through RelayPairingRegistry, with another peer that holds the same pairing code.
 * The first peer to arrive is the coordinator: it sends acceptance to both peers and starts the
 * byte bridge between their sockets. Both handler threads then block until that bridge ends, and
 * any failure ends the handler silently.
 */
package com.selnotor.common.network;

import com.selnotor.common.AppInfo;
import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.protocol.MessageType;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class RelayConnectionHandler {
    private RelayConnectionHandler() {}

    static void handle(MessageConnection connection, RelayPairingRegistry pairings) {
        // Defaults to RelayPolicy.unlimited(), whose cap is Long.MAX_VALUE.
        handle(connection, pairings, RelayPolicy.unlimited());
    }

    static void handle(
            MessageConnection connection,
            RelayPairingRegistry pairings,
            RelayPolicy policy) {
        try {
            MessageEnvelope request = connection.receive();
            if (request.type() != MessageType.RELAY_JOIN_REQUEST) return;
            // The -1 limit keeps trailing empty fields, so "abc|" splits into ["abc", ""]; that
            // passes the count check, and join then rejects it as a blank peer id.
            String[] fields = new String(request.payload(), StandardCharsets.UTF_8).split("\\|", -1);
            if (fields.length != 2) return;
            RelayPairingRegistry.Pairing pairing = pairings.join(
                    fields[0], fields[1], connection, Duration.ofSeconds(30));
            if (pairing.coordinator()) {
                try {
                    MessageEnvelope accepted = new MessageEnvelope(
                            AppInfo.PROTOCOL_VERSION,
                            MessageType.RELAY_JOIN_ACCEPT,
                            UUID.randomUUID(),
                            new byte[0]);
                    connection.send(accepted);
                    pairing.other().send(accepted);
                    RelayBridge bridge = RelayBridge.start(
                            connection.socket(),
                            pairing.other().socket(),
                            policy);
                    pairing.bridgeFuture().complete(bridge);
                } catch (Exception exception) {
                    // Fails the other peer's wait at once instead of after the full limit.
                    pairing.bridgeFuture().completeExceptionally(exception);
                    throw exception;
                }
            }
            // The non-coordinator returns from join at once and relies on this 35-second wait
            // while the coordinator sends the accepts and starts the bridge.
            pairing.bridgeFuture().get(35, TimeUnit.SECONDS).awaitTermination();
        } catch (Exception ignored) {
        }
    }
}
