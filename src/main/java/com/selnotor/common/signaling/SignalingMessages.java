/*
 * Turns each signaling request and reply into an envelope with UTF-8 text, and back. Request
 * builders and reply parsers serve the calling side; fields and requestCandidates let the server
 * read requests, and the reply builders answer them. Most text fields are written through join,
 * which refuses blanks and separators, and every line is read through split, which refuses blanks
 * and wrong field counts, so both sides agree on field positions.
 */
package com.selnotor.common.signaling;

import com.selnotor.common.AppInfo;
import com.selnotor.common.account.AccountDevice;
import com.selnotor.common.account.AccountDeviceCodec;
import com.selnotor.common.network.ConnectivityCandidate;
import com.selnotor.common.network.RelaySessionAccess;
import com.selnotor.common.protocol.ControlMessages;
import com.selnotor.common.protocol.MessageCodec;
import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.protocol.MessageType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Signaling requests and replies. A payload is UTF-8 text whose fields are separated by '|'; a
 * candidate list puts one candidate on each further line. Malformed text is an
 * IllegalArgumentException.
 */
public final class SignalingMessages {
    private SignalingMessages() {}

    /** A session together with the access token the agent gave when it accepted, if any. */
    public record AuthenticatedSession(SignalingSession session, String agentAccessToken) {}

    /**
     * Field order is agent id, host, port, ttl; with port 7000 and ttl 30000 the text is
     * agentId|host|7000|30000.
     */
    public static MessageEnvelope register(UUID requestId, String agentId, SignalingEndpoint endpoint,
            long ttlMillis) {
        return message(MessageType.SIGNAL_REGISTER, requestId,
                join(agentId, endpoint.host(), Integer.toString(endpoint.port()), Long.toString(ttlMillis)));
    }

    public static MessageEnvelope refreshRegistration(UUID requestId, String registrationToken,
            String agentId, long ttlMillis) {
        return message(MessageType.SIGNAL_REFRESH_REGISTRATION, requestId,
                join(registrationToken, agentId, Long.toString(ttlMillis)));
    }

    public static MessageEnvelope createSession(UUID requestId, String registrationToken, String viewerId,
            long ttlMillis) {
        return message(MessageType.SIGNAL_CREATE_SESSION, requestId,
                join(registrationToken, viewerId, Long.toString(ttlMillis)));
    }

    public static MessageEnvelope consumeSession(UUID requestId, String sessionCode, String viewerId) {
        return message(MessageType.SIGNAL_CONSUME_SESSION, requestId, join(sessionCode, viewerId));
    }

    public static MessageEnvelope rejectSession(UUID requestId, String sessionCode, String viewerId) {
        return message(MessageType.SIGNAL_REJECT_SESSION, requestId, join(sessionCode, viewerId));
    }

    public static MessageEnvelope pendingSession(UUID requestId, String agentId) {
        return message(MessageType.SIGNAL_PENDING_SESSION, requestId, join(agentId));
    }

    public static MessageEnvelope acceptSession(UUID requestId, String sessionCode, String agentId) {
        return message(MessageType.SIGNAL_ACCEPT_SESSION, requestId, join(sessionCode, agentId));
    }

    /**
     * Same type with a third field for the agent's access token; a reader tells the two forms
     * apart by field count.
     */
    public static MessageEnvelope acceptSession(UUID requestId, String sessionCode, String agentId,
            String agentAccessToken) {
        return message(MessageType.SIGNAL_ACCEPT_SESSION, requestId,
                join(sessionCode, agentId, agentAccessToken));
    }

    public static MessageEnvelope declineSession(UUID requestId, String sessionCode, String agentId) {
        return message(MessageType.SIGNAL_DECLINE_SESSION, requestId, join(sessionCode, agentId));
    }

    public static MessageEnvelope requestAgentSession(UUID requestId, String agentId, String viewerId,
            long ttlMillis) {
        return message(MessageType.SIGNAL_REQUEST_AGENT_SESSION, requestId,
                join(agentId, viewerId, Long.toString(ttlMillis)));
    }

    public static MessageEnvelope publishCandidates(UUID requestId, String sessionCode, String deviceId,
            List<ConnectivityCandidate> candidates) {
        // With no candidates the payload is only this header line, which requestCandidates reads
        // back as an empty list.
        String header = join(sessionCode, deviceId);
        return message(MessageType.SIGNAL_PUBLISH_CANDIDATES, requestId,
                candidates.isEmpty() ? header : header + "\n" + candidateLines(candidates));
    }

    public static MessageEnvelope getCandidates(UUID requestId, String sessionCode, String deviceId) {
        return message(MessageType.SIGNAL_GET_CANDIDATES, requestId, join(sessionCode, deviceId));
    }

    public static MessageEnvelope relaySessionAccess(UUID requestId, String sessionCode, String participantId) {
        return message(MessageType.SIGNAL_RELAY_SESSION_ACCESS, requestId, join(sessionCode, participantId));
    }

    public static MessageEnvelope accountDevices(UUID requestId) {
        // Empty text goes straight to message, not through join, which would refuse a blank field;
        // the same holds for the other empty replies.
        return message(MessageType.SIGNAL_ACCOUNT_DEVICES, requestId, "");
    }

    /** The '|' fields of a request's first line; their count must lie between the bounds. */
    public static String[] fields(MessageEnvelope request, int minimum, int maximum) {
        // Only the first line counts, so the candidate lines of a publish request never add to the
        // field count; both bounds are inclusive, and a count outside them or a blank field
        // throws.
        return split(MessageCodec.utf8(request.payload()).split("\n", -1)[0], minimum, maximum);
    }

    /** The candidates a publish request carries after its first line. */
    public static List<ConnectivityCandidate> requestCandidates(MessageEnvelope request) {
        String text = MessageCodec.utf8(request.payload());
        // No newline means a request without candidates; otherwise everything after the first
        // newline is parsed, one candidate per line.
        int newline = text.indexOf('\n');
        return newline < 0 ? List.of() : parseCandidateLines(text.substring(newline + 1));
    }

    public static MessageEnvelope registered(UUID requestId, String registrationToken) {
        return message(MessageType.SIGNAL_REGISTER_RESPONSE, requestId, registrationToken);
    }

    public static MessageEnvelope refreshed(UUID requestId, Instant expiresAt) {
        return message(MessageType.SIGNAL_REFRESH_REGISTRATION_RESPONSE, requestId,
                Long.toString(expiresAt.toEpochMilli()));
    }

    /** One reply for created and consumed sessions; the access token is left out when absent. */
    public static MessageEnvelope session(UUID requestId, SignalingSession session, String agentAccessToken) {
        // Field order is code, agent, viewer, expiry in epoch millis, host, port, then the token
        // as a seventh field when it is not null.
        return message(MessageType.SIGNAL_SESSION_RESPONSE, requestId, sessionText(session, agentAccessToken));
    }

    public static MessageEnvelope sessionRejected(UUID requestId) {
        return message(MessageType.SIGNAL_SESSION_REJECTED_RESPONSE, requestId, "");
    }

    public static MessageEnvelope pending(UUID requestId, Optional<SignalingSession> session) {
        // An empty payload means no pending session, and parsePendingSession maps empty text back
        // to an empty Optional; no token is ever sent in this reply.
        return message(MessageType.SIGNAL_PENDING_SESSION_RESPONSE, requestId,
                session.map(value -> sessionText(value, null)).orElse(""));
    }

    public static MessageEnvelope sessionAccepted(UUID requestId) {
        return message(MessageType.SIGNAL_SESSION_ACCEPTED_RESPONSE, requestId, "");
    }

    public static MessageEnvelope candidates(UUID requestId, List<ConnectivityCandidate> candidates) {
        return message(MessageType.SIGNAL_CANDIDATES_RESPONSE, requestId, candidateLines(candidates));
    }

    public static MessageEnvelope relayAccess(UUID requestId, RelaySessionAccess access) {
        // Five fields: host, port, peer token, pairing code, expiry in epoch millis;
        // parseRelaySessionAccess reads them back in this order.
        return message(MessageType.SIGNAL_RELAY_SESSION_ACCESS_RESPONSE, requestId, join(access.host(),
                Integer.toString(access.port()), access.peerToken(), access.pairingCode(),
                Long.toString(access.expiresAt().toEpochMilli())));
    }

    public static MessageEnvelope devices(UUID requestId, List<AccountDevice> devices) {
        return message(MessageType.SIGNAL_ACCOUNT_DEVICES_RESPONSE, requestId, AccountDeviceCodec.encode(devices));
    }

    public static MessageEnvelope error(UUID requestId, String reason) {
        return ControlMessages.error(AppInfo.PROTOCOL_VERSION, requestId, reason);
    }

    public static SignalingSession parseSession(String text) {
        // Accepts six or seven fields and drops any token, so a session reply that carries a token
        // can be read here too.
        return parseAuthenticatedSession(text, false).session();
    }

    public static AuthenticatedSession parseAuthenticatedSession(String text) {
        // Demands all seven fields, so a reply without an access token is refused.
        return parseAuthenticatedSession(text, true);
    }

    public static Optional<SignalingSession> parsePendingSession(MessageEnvelope response) {
        String text = MessageCodec.utf8(response.payload());
        return text.isEmpty() ? Optional.empty() : Optional.of(parseSession(text));
    }

    public static List<ConnectivityCandidate> parseCandidates(MessageEnvelope response) {
        return parseCandidateLines(MessageCodec.utf8(response.payload()));
    }

    public static RelaySessionAccess parseRelaySessionAccess(MessageEnvelope response) {
        // Exactly five fields; a non-numeric port or expiry throws NumberFormatException, itself
        // an IllegalArgumentException.
        String[] fields = split(MessageCodec.utf8(response.payload()), 5, 5);
        return new RelaySessionAccess(fields[0], Integer.parseInt(fields[1]), fields[2], fields[3],
                Instant.ofEpochMilli(Long.parseLong(fields[4])));
    }

    private static AuthenticatedSession parseAuthenticatedSession(String text, boolean tokenRequired) {
        // The minimum is six for parseSession and seven when a token is required; the maximum is
        // seven either way. The count and blank checks throw before the try is entered.
        String[] fields = split(text, tokenRequired ? 7 : 6, 7);
        try {
            // Number parsing and the endpoint's host and port checks fail as runtime exceptions;
            // the catch rewraps them all under one message, keeping the cause.
            SignalingSession session = new SignalingSession(fields[0], fields[1], fields[2],
                    Instant.ofEpochMilli(Long.parseLong(fields[3])),
                    new SignalingEndpoint(fields[4], Integer.parseInt(fields[5])));
            // Null token when only six fields came.
            return new AuthenticatedSession(session, fields.length == 7 ? fields[6] : null);
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException("malformed signaling session", malformed);
        }
    }

    private static String sessionText(SignalingSession session, String agentAccessToken) {
        String text = join(session.sessionCode(), session.agentId(), session.viewerId(),
                Long.toString(session.expiresAt().toEpochMilli()), session.endpoint().host(),
                Integer.toString(session.endpoint().port()));
        // The token goes through join alone so it gets the same blank and separator check as the
        // other fields before it is appended.
        return agentAccessToken == null ? text : text + "|" + join(agentAccessToken);
    }

    private static String candidateLines(List<ConnectivityCandidate> candidates) {
        List<String> lines = new ArrayList<>();
        for (ConnectivityCandidate candidate : candidates) {
            lines.add(join(candidate.type().name(), candidate.host(), Integer.toString(candidate.port()),
                    Boolean.toString(candidate.tls()), Integer.toString(candidate.priority())));
        }
        // Lines are joined without a trailing newline, and an empty list gives empty text.
        return String.join("\n", lines);
    }

    private static List<ConnectivityCandidate> parseCandidateLines(String text) {
        List<ConnectivityCandidate> candidates = new ArrayList<>();
        // Needed because splitting empty text yields one empty line, which split would refuse as
        // blank.
        if (text.isEmpty()) {
            return candidates;
        }
        // The -1 limit keeps a trailing empty line, so a payload that ends in a newline is refused
        // rather than silently cut short.
        for (String line : text.split("\n", -1)) {
            String[] fields = split(line, 5, 5);
            // Boolean.parseBoolean reads any text other than true, ignoring case, as false, so the
            // flag must first be exactly true or false.
            if (!fields[3].equals("true") && !fields[3].equals("false")) {
                throw new IllegalArgumentException("malformed candidate tls flag");
            }
            try {
                // Order is type name, host, port, tls, priority, matching candidateLines; an
                // unknown type name makes valueOf throw.
                candidates.add(new ConnectivityCandidate(ConnectivityCandidate.Type.valueOf(fields[0]),
                        fields[1], Integer.parseInt(fields[2]), Boolean.parseBoolean(fields[3]),
                        Integer.parseInt(fields[4])));
            } catch (RuntimeException malformed) {
                throw new IllegalArgumentException("malformed candidate", malformed);
            }
        }
        return candidates;
    }

    private static String[] split(String text, int minimum, int maximum) {
        // The -1 limit keeps trailing empty fields: a|b| yields three fields, the last one blank,
        // so it is refused instead of being read as two.
        String[] fields = text.split("\\|", -1);
        if (fields.length < minimum || fields.length > maximum
                || Arrays.stream(fields).anyMatch(String::isBlank)) {
            throw new IllegalArgumentException("malformed signaling payload");
        }
        return fields;
    }

    /** Fields may not hold the separators, so a value can never shift the fields after it. */
    private static String join(String... fields) {
        for (String field : fields) {
            // A null or blank field throws here as well, at build time, so a bad value fails on
            // the sending side instead of reaching the peer.
            if (field == null || field.isBlank() || field.indexOf('|') >= 0 || field.indexOf('\n') >= 0) {
                throw new IllegalArgumentException("signaling field is blank or holds a separator");
            }
        }
        return String.join("|", fields);
    }

    private static MessageEnvelope message(MessageType type, UUID requestId, String text) {
        // Every envelope is stamped with the shared protocol version and the caller's request id.
        return new MessageEnvelope(AppInfo.PROTOCOL_VERSION, type, requestId, MessageCodec.utf8(text));
    }
}
