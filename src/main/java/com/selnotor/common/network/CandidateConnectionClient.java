package com.selnotor.common.network;

import java.io.IOException;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/** Connects to a peer through the first of its candidates that answers. */
public final class CandidateConnectionClient {
    private CandidateConnectionClient() {}

    /**
     * Tries the candidates highest priority first: a DIRECT one logs in to the agent with the agent
     * token, a RELAY one joins the relay with the relay token and pairing code.
     */
    public static MessageConnection connect(
            final List<ConnectivityCandidate> candidates,
            final Duration timeout,
            final SSLSocketFactory tlsFactory,
            final String peerId,
            final String agentToken,
            final String relayToken,
            final String pairingCode) throws IOException {
        final IOException failures = new IOException("no connectivity candidate could be reached");
        for (final ConnectivityCandidate candidate : candidates.stream()
                .sorted(Comparator.comparingInt(ConnectivityCandidate::priority).reversed())
                .toList()) {
            try {
                return candidate.type() == ConnectivityCandidate.Type.DIRECT
                        ? TlsTokenAuthenticationClient.connect(candidate.host(), candidate.port(),
                                timeout, tlsFactory, peerId, agentToken)
                        : TlsRelayClient.connect(candidate.host(), candidate.port(), timeout,
                                tlsFactory, peerId, relayToken, pairingCode);
            } catch (IOException | RuntimeException failure) {
                // Each failure is kept, so the caller sees why every candidate failed.
                failures.addSuppressed(failure);
            }
        }
        throw failures;
    }
}
