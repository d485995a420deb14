package com.selnotor.common.network;

/**
 * One way to reach a peer: directly or through the relay. A higher priority is tried first.
 */
public record ConnectivityCandidate(Type type, String host, int port, boolean tls, int priority) {
    public enum Type {
        DIRECT,
        RELAY
    }

    public ConnectivityCandidate {
        if (type == null || host == null || host.isBlank()) {
            throw new IllegalArgumentException("candidate type and host are required");
        }
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("candidate port is invalid");
        }
    }
}
