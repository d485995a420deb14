package com.selnotor.common.signaling;

import java.time.Instant;
import java.util.Objects;

/** A session between one agent and one viewer, with the agent's endpoint for the viewer. */
public record SignalingSession(
        String sessionCode,
        String agentId,
        String viewerId,
        Instant expiresAt,
        SignalingEndpoint endpoint) {
    public SignalingSession {
        if (sessionCode == null || sessionCode.isBlank() || agentId == null || agentId.isBlank()
                || viewerId == null || viewerId.isBlank()) {
            throw new IllegalArgumentException("session code, agent and viewer are required");
        }
        Objects.requireNonNull(expiresAt, "expiresAt");
        Objects.requireNonNull(endpoint, "endpoint");
    }
}
