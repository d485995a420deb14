/*
 * Holds agent registrations keyed by agent id and sessions keyed by code, each with an expiry
 * checked on every lookup. A session starts READY when the agent creates it with its registration
 * token, or PENDING when a viewer asks for an online agent; the agent then accepts or declines it,
 * and the viewer consumes it once. Both participants may then publish and fetch candidates until
 * the session expires. Every public method is synchronized on the registry, so the plain maps are
 * only touched under its lock.
 */
package com.selnotor.common.signaling;

import com.selnotor.common.network.ConnectivityCandidate;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * In-memory signaling state with expiry: registered agents and their registration tokens,
 * sessions, and each participant's candidates. A refused request is an IllegalArgumentException
 * whose message the server sends back.
 */
public final class SignalingRegistry {
    private final SecureRandom random = new SecureRandom();
    /**
     * At most one registration per agent id, so re-registering drops the earlier token.
     */
    private final Map<String, Agent> agents = new HashMap<>();
    // Insertion order makes the oldest pending session the one an agent sees first.
    private final Map<String, Entry> sessions = new LinkedHashMap<>();

    private record Agent(String agentId, SignalingEndpoint endpoint, String token, Instant expiresAt) {}

    /**
     * PENDING waits for the agent, READY may be consumed or rejected by the viewer, and CONSUMED
     * only allows the candidate exchange.
     */
    private enum State { PENDING, READY, CONSUMED }

    private static final class Entry {
        private final SignalingSession session;
        /**
         * Keyed by participant id; a second publish by the same participant replaces the first
         * list.
         */
        private final Map<String, List<ConnectivityCandidate>> candidates = new HashMap<>();
        private State state;
        /**
         * Set only by accept, so sessions created READY keep it null.
         */
        private String agentAccessToken;

        private Entry(SignalingSession session, State state) {
            this.session = session;
            this.state = state;
        }
    }

    /** Registers or re-registers an agent; the new token replaces any earlier one. */
    public synchronized String register(String agentId, SignalingEndpoint endpoint, Duration ttl) {
        String token = newCode();
        agents.put(agentId, new Agent(agentId, endpoint, token, expiry(ttl)));
        return token;
    }

    public synchronized Instant refresh(String registrationToken, String agentId, Duration ttl) {
        Agent agent = registeredAgent(registrationToken);
        if (!agent.agentId().equals(agentId)) {
            throw new IllegalArgumentException("registration belongs to another agent");
        }
        // The stored endpoint and token stay as they were; only the expiry moves.
        Agent refreshed = new Agent(agentId, agent.endpoint(), registrationToken, expiry(ttl));
        agents.put(agentId, refreshed);
        return refreshed.expiresAt();
    }

    public synchronized boolean authenticateAgentRegistration(String registrationToken, String agentId) {
        Agent agent = agents.get(agentId);
        // Looks up by agent id and then checks the token, unlike registeredAgent, which searches
        // by token alone.
        return agent != null && live(agent.expiresAt()) && agent.token().equals(registrationToken);
    }

    public synchronized boolean isOnline(String agentId) {
        Agent agent = agents.get(agentId);
        return agent != null && live(agent.expiresAt());
    }

    /** A session the agent hands out by code; the viewer may consume it at once. */
    public synchronized SignalingSession createSession(String registrationToken, String viewerId, Duration ttl) {
        // The agent is found from its token alone; an unknown or expired token throws.
        return add(registeredAgent(registrationToken), viewerId, ttl, State.READY);
    }

    /** A session a viewer asks for; the viewer gets it only after the agent accepts. */
    public synchronized SignalingSession requestSession(String agentId, String viewerId, Duration ttl) {
        Agent agent = agents.get(agentId);
        if (agent == null || !live(agent.expiresAt())) {
            throw new IllegalArgumentException("agent is not online");
        }
        return add(agent, viewerId, ttl, State.PENDING);
    }

    public synchronized Optional<SignalingSession> pendingSession(String agentId) {
        // Scans all sessions in insertion order, so the oldest live pending session for the agent
        // comes first; expired ones are skipped but stay until purged.
        return sessions.values().stream()
                .filter(entry -> entry.state == State.PENDING && live(entry.session.expiresAt())
                        && entry.session.agentId().equals(agentId))
                .map(entry -> entry.session)
                .findFirst();
    }

    public synchronized void accept(String sessionCode, String agentId, String agentAccessToken) {
        Entry entry = pendingFor(sessionCode, agentId);
        // Only a pending session of this agent gets here; otherwise pendingFor has thrown and
        // nothing changes.
        entry.state = State.READY;
        entry.agentAccessToken = agentAccessToken;
    }

    public synchronized void decline(String sessionCode, String agentId) {
        // The check runs first, so a wrong agent or a session that is not pending throws before
        // anything is removed.
        pendingFor(sessionCode, agentId);
        sessions.remove(sessionCode);
    }

    /** Hands the session to its viewer once; it stays for the candidate exchange until it expires. */
    public synchronized SignalingMessages.AuthenticatedSession consume(String sessionCode, String viewerId) {
        Entry entry = viewerEntry(sessionCode, viewerId);
        // A READY session moves to CONSUMED; a second consume then fails in viewerEntry, which
        // refuses consumed sessions.
        if (entry.state == State.PENDING) {
            throw new IllegalArgumentException("session is not accepted yet");
        }
        entry.state = State.CONSUMED;
        return new SignalingMessages.AuthenticatedSession(entry.session, entry.agentAccessToken);
    }

    public synchronized void reject(String sessionCode, String viewerId) {
        // The viewer may drop a pending or ready session, but not one already consumed.
        viewerEntry(sessionCode, viewerId);
        sessions.remove(sessionCode);
    }

    public synchronized void publishCandidates(String sessionCode, String participantId,
            List<ConnectivityCandidate> candidates) {
        // Stores a copy, so later changes to the caller's list do not reach the stored candidates.
        participantEntry(sessionCode, participantId).candidates.put(participantId, List.copyOf(candidates));
    }

    /** The candidates the other participant of the session published. */
    public synchronized List<ConnectivityCandidate> remoteCandidates(String sessionCode, String participantId) {
        Entry entry = participantEntry(sessionCode, participantId);
        // Any participant id that is not the agent's must be the viewer's, since participantEntry
        // has already checked membership.
        String other = participantId.equals(entry.session.agentId())
                ? entry.session.viewerId()
                : entry.session.agentId();
        // Empty until the other side publishes.
        return entry.candidates.getOrDefault(other, List.of());
    }

    public synchronized void purgeExpired(Instant now) {
        // Both maps drop entries whose expiry is at or before now, the same boundary live uses.
        agents.values().removeIf(agent -> !agent.expiresAt().isAfter(now));
        sessions.values().removeIf(entry -> !entry.session.expiresAt().isAfter(now));
    }

    private SignalingSession add(Agent agent, String viewerId, Duration ttl, State state) {
        SignalingSession session = new SignalingSession(newCode(), agent.agentId(), viewerId, expiry(ttl),
                agent.endpoint());
        sessions.put(session.sessionCode(), new Entry(session, state));
        return session;
    }

    private Agent registeredAgent(String registrationToken) {
        // A linear scan over all agents, since the map is keyed by agent id and not by token.
        return agents.values().stream()
                .filter(agent -> agent.token().equals(registrationToken) && live(agent.expiresAt()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown or expired registration"));
    }

    private Entry entry(String sessionCode) {
        Entry entry = sessions.get(sessionCode);
        // An expired session that purgeExpired has not yet removed is refused the same way as a
        // missing one.
        if (entry == null || !live(entry.session.expiresAt())) {
            throw new IllegalArgumentException("unknown or expired session");
        }
        return entry;
    }

    private Entry pendingFor(String sessionCode, String agentId) {
        Entry entry = entry(sessionCode);
        if (!entry.session.agentId().equals(agentId) || entry.state != State.PENDING) {
            throw new IllegalArgumentException("session is not pending for this agent");
        }
        return entry;
    }

    private Entry viewerEntry(String sessionCode, String viewerId) {
        Entry entry = entry(sessionCode);
        // Used by consume and reject; both need the session's own viewer and a state short of
        // CONSUMED.
        if (!entry.session.viewerId().equals(viewerId) || entry.state == State.CONSUMED) {
            throw new IllegalArgumentException("session is used or belongs to another viewer");
        }
        return entry;
    }

    private Entry participantEntry(String sessionCode, String participantId) {
        Entry entry = entry(sessionCode);
        if (!participantId.equals(entry.session.agentId()) && !participantId.equals(entry.session.viewerId())) {
            throw new IllegalArgumentException("not a participant of this session");
        }
        return entry;
    }

    private static Instant expiry(Duration ttl) {
        if (ttl == null || ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("ttl must be positive");
        }
        // Expiry is measured from the call, so a ttl of 30 s gives now plus 30 s; a zero, negative
        // or null ttl throws.
        return Instant.now().plus(ttl);
    }

    private static boolean live(Instant expiresAt) {
        return expiresAt.isAfter(Instant.now());
    }

    private String newCode() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // 16 random bytes encode to 22 URL-safe Base64 characters, which hold neither '|' nor a
        // newline.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
