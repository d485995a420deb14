/*
 * Gives the MariaDB-backed tests their connection URL and credentials from the environment, and
 * fails the calling test with a pointer to the CI script when a variable is missing.
 */
package com.selnotor.common.account;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/** Settings of the MariaDB server that .ci/test starts, read from SELNOTOR_DB_* variables. */
final class MariaDb {
    private MariaDb() {}

    /**
     * Prefixes the name, so setting("USER") reads SELNOTOR_DB_USER.
     */
    static String setting(String name) {
        String value = System.getenv("SELNOTOR_DB_" + name);
        assertNotNull(value, "SELNOTOR_DB_" + name + " is not set: run the tests with .ci/test");
        return value;
    }

    /**
     * Builds the JDBC URL from host, port and database name, with TLS off, server public-key
     * retrieval allowed and the UTC server time zone.
     */
    static String url() {
        return "jdbc:mysql://" + setting("HOST") + ":" + setting("PORT") + "/" + setting("NAME")
                + "?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC";
    }
}
