package com.selnotor.common.network;

import com.selnotor.common.account.AccountDevice;
import com.selnotor.common.account.AccountService;
import com.selnotor.common.protocol.MessageEnvelope;
import com.selnotor.common.signaling.SignalingEndpoint;
import com.selnotor.common.signaling.SignalingMessages;
import com.selnotor.common.signaling.SignalingRegistry;
import com.selnotor.common.signaling.SignalingSession;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * Answers signaling requests on one connection until it ends. Each request gets its response type
 * or an ERROR with the reason, under the request's id.
 */
final class SignalingRequestHandler {
    private SignalingRequestHandler() {}

    /**
     * registeredAgentId is the agent the connection authenticated as with its registration token,
     * accountId the account it logged in as; either may be null.
     */
    static void handle(
            SignalingConnection connection,
            SignalingRegistry registry,
            String registeredAgentId,
            UUID accountId,
            AccountService accounts,
            RelaySessionCredentialService relayCredentials) throws IOException {
        while (true) {
            MessageEnvelope request = connection.receive();
            MessageEnvelope response;
            try {
                response = answer(request, registry, registeredAgentId, accountId, accounts, relayCredentials);
            } catch (IllegalArgumentException refused) {
                response = SignalingMessages.error(request.requestId(), refused.getMessage());
            } catch (SQLException failure) {
                response = SignalingMessages.error(request.requestId(), "account store is unavailable");
            }
            connection.send(response);
        }
    }

    private static MessageEnvelope answer(
            MessageEnvelope request,
            SignalingRegistry registry,
            String registeredAgentId,
            UUID accountId,
            AccountService accounts,
            RelaySessionCredentialService relayCredentials) throws SQLException {
        UUID id = request.requestId();
        switch (request.type()) {
            case SIGNAL_REGISTER -> {
                String[] f = SignalingMessages.fields(request, 4, 4);
                SignalingEndpoint endpoint = new SignalingEndpoint(f[1], Integer.parseInt(f[2]));
                // An account connection binds the agent to its account, which lists it as a device.
                if (accountId != null && accounts != null) {
                    accounts.registerAgentDevice(accountId, f[0], f[0]);
                }
                return SignalingMessages.registered(id, registry.register(f[0], endpoint, ttl(f[3])));
            }
            case SIGNAL_REFRESH_REGISTRATION -> {
                String[] f = SignalingMessages.fields(request, 3, 3);
                return SignalingMessages.refreshed(id, registry.refresh(f[0], f[1], ttl(f[2])));
            }
            case SIGNAL_CREATE_SESSION -> {
                String[] f = SignalingMessages.fields(request, 3, 3);
                return SignalingMessages.session(id, registry.createSession(f[0], f[1], ttl(f[2])), null);
            }
            case SIGNAL_CONSUME_SESSION -> {
                String[] f = SignalingMessages.fields(request, 2, 2);
                SignalingMessages.AuthenticatedSession consumed = registry.consume(f[0], f[1]);
                return SignalingMessages.session(id, consumed.session(), consumed.agentAccessToken());
            }
            case SIGNAL_REJECT_SESSION -> {
                String[] f = SignalingMessages.fields(request, 2, 2);
                registry.reject(f[0], f[1]);
                return SignalingMessages.sessionRejected(id);
            }
            case SIGNAL_PENDING_SESSION -> {
                String agentId = SignalingMessages.fields(request, 1, 1)[0];
                requireAgent(registeredAgentId, agentId);
                return SignalingMessages.pending(id, registry.pendingSession(agentId));
            }
            case SIGNAL_ACCEPT_SESSION -> {
                String[] f = SignalingMessages.fields(request, 2, 3);
                requireAgent(registeredAgentId, f[1]);
                registry.accept(f[0], f[1], f.length == 3 ? f[2] : null);
                return SignalingMessages.sessionAccepted(id);
            }
            case SIGNAL_DECLINE_SESSION -> {
                String[] f = SignalingMessages.fields(request, 2, 2);
                requireAgent(registeredAgentId, f[1]);
                registry.decline(f[0], f[1]);
                return SignalingMessages.sessionRejected(id);
            }
            case SIGNAL_REQUEST_AGENT_SESSION -> {
                String[] f = SignalingMessages.fields(request, 3, 3);
                if (accountDevices(accountId, accounts).stream().noneMatch(device -> f[0].equals(device.agentId()))) {
                    throw new IllegalArgumentException("agent is not bound to this account");
                }
                SignalingSession session = registry.requestSession(f[0], f[1], ttl(f[2]));
                if (relayCredentials != null) {
                    relayCredentials.issue(session, accountId);
                }
                return SignalingMessages.session(id, session, null);
            }
            case SIGNAL_PUBLISH_CANDIDATES -> {
                String[] f = SignalingMessages.fields(request, 2, 2);
                registry.publishCandidates(f[0], f[1], SignalingMessages.requestCandidates(request));
                return SignalingMessages.candidates(id, List.of());
            }
            case SIGNAL_GET_CANDIDATES -> {
                String[] f = SignalingMessages.fields(request, 2, 2);
                return SignalingMessages.candidates(id, registry.remoteCandidates(f[0], f[1]));
            }
            case SIGNAL_RELAY_SESSION_ACCESS -> {
                String[] f = SignalingMessages.fields(request, 2, 2);
                if (relayCredentials == null) {
                    throw new IllegalArgumentException("relay is not available");
                }
                return SignalingMessages.relayAccess(id, relayCredentials
                        .get(f[0], f[1], registeredAgentId, accountId)
                        .orElseThrow(() -> new IllegalArgumentException("no relay access for this participant")));
            }
            case SIGNAL_ACCOUNT_DEVICES -> {
                return SignalingMessages.devices(id, accountDevices(accountId, accounts).stream()
                        .map(device -> device.withPresence(device.agentId() != null
                                && registry.isOnline(device.agentId())))
                        .toList());
            }
            default -> throw new IllegalArgumentException("unsupported signaling request " + request.type());
        }
    }

    private static List<AccountDevice> accountDevices(UUID accountId, AccountService accounts) throws SQLException {
        if (accountId == null || accounts == null) {
            throw new IllegalArgumentException("an account login is required");
        }
        return accounts.listDevices(accountId);
    }

    private static void requireAgent(String registeredAgentId, String agentId) {
        if (registeredAgentId == null || !registeredAgentId.equals(agentId)) {
            throw new IllegalArgumentException("not authenticated as this agent");
        }
    }

    private static Duration ttl(String millis) {
        return Duration.ofMillis(Long.parseLong(millis));
    }
}
