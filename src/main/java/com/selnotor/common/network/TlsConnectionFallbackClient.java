/*
 * Builds a fixed two-entry candidate list, a direct TLS endpoint followed by a relay endpoint. It
 * hands this list, with the timeout, TLS factory, peer id, tokens and pairing code, to
 * CandidateConnectionClient, which picks and opens the connection.
 */
package com.selnotor.common.network;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public final class TlsConnectionFallbackClient {
    private TlsConnectionFallbackClient() {}

    public static MessageConnection connect(
            final String directHost,
            final int directPort,
            final String relayHost,
            final int relayPort,
            final Duration timeout,
            final SSLSocketFactory tlsFactory,
            final String peerId,
            final String agentToken,
            final String relayToken,
            final String pairingCode) throws IOException {
        // The direct candidate gets 100 in the last argument and the relay gets 10. List.of keeps
        // the list fixed in this order and rejects changes.
        return CandidateConnectionClient.connect(List.of(
                new ConnectivityCandidate(
                        ConnectivityCandidate.Type.DIRECT,
                        directHost,
                        directPort,
                        true,
                        100),
                new ConnectivityCandidate(
                        ConnectivityCandidate.Type.RELAY,
                        relayHost,
                        relayPort,
                        true,
                        10)), timeout, tlsFactory, peerId, agentToken,
                relayToken, pairingCode);
    }
}
