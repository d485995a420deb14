/*
 * Writes one log line per audit event on a logger named after the class, choosing INFO for a
 * successful authentication and WARNING for every other event type.
 */
package com.selnotor.common.security;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Writes security events through java.util.logging; failures are warnings. */
public final class AuditLog {
    private static final Logger LOGGER = Logger.getLogger(AuditLog.class.getName());

    public void record(AuditEventType type, String source, String detail) {
        Level level = type == AuditEventType.AUTHENTICATION_SUCCEEDED ? Level.INFO : Level.WARNING;
        LOGGER.log(level, "{0} source={1} detail={2}", new Object[] {type, source, detail});
    }
}
