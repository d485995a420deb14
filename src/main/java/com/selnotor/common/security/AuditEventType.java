package com.selnotor.common.security;

/** Security events the servers audit. */
public enum AuditEventType {
    AUTHENTICATION_SUCCEEDED,
    AUTHENTICATION_FAILED,
    TOKEN_REPLAY_REJECTED,
    RATE_LIMITED
}
