package com.selnotor.common.signaling;

/** Where an agent can be reached directly, as it gave it at registration. */
public record SignalingEndpoint(String host, int port) {
    public SignalingEndpoint {
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("endpoint host is required");
        }
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("endpoint port is invalid");
        }
    }
}
