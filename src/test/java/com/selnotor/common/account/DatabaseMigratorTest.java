/*
 * Verifies that DatabaseMigrator creates the account schema on H2 and on MariaDB, that repeating
 * the migration changes nothing, and that it refuses a database whose recorded schema is ahead of
 * the application. assertSchema reads the migration table and then probes the constraints with raw
 * inserts: the unique email and agent keys and the cascade from accounts to their device rows.
 * migratedH2 also supplies AccountServiceTest with ready databases.
 */
package com.selnotor.common.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class DatabaseMigratorTest {
    static String migratedH2() throws Exception {
        // A random name gives each caller its own in-memory database, and DB_CLOSE_DELAY=-1 keeps
        // it alive after the migrator closes its connection, so later connections still find the
        // schema.
        String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
        new DatabaseMigrator(url).migrate();
        return url;
    }

    @Test
    void migratesH2OnceAndRefusesANewerSchema() throws Exception {
        String url = migratedH2();
        // A second run on the migrated database must change nothing, leaving each version recorded
        // once as assertSchema checks.
        new DatabaseMigrator(url).migrate();
        assertSchema(DatabaseMigrator.connect(url));
        try (Connection connection = DatabaseMigrator.connect(url);
             Statement statement = connection.createStatement()) {
            // A recorded version 4, above the three this application knows, makes the next migrate
            // refuse with the message below.
            statement.execute("INSERT INTO schema_migration VALUES (4, 'V4__future.sql', 0)");
        }
        SQLException refused = assertThrows(SQLException.class, () -> new DatabaseMigrator(url).migrate());
        assertEquals("Database schema is newer than this application", refused.getMessage());
    }

    @Test
    void migratesMariaDbOnce() throws Exception {
        String user = MariaDb.setting("USER");
        String password = MariaDb.setting("PASSWORD");
        new DatabaseMigrator(MariaDb.url(), user, password).migrate();
        new DatabaseMigrator(MariaDb.url(), user, password).migrate();
        assertSchema(DatabaseMigrator.connect(MariaDb.url(), user, password));
    }

    @Test
    void rejectsOtherDatabases() {
        // The URL is checked in the constructor, before any connection attempt.
        assertThrows(IllegalArgumentException.class, () -> new DatabaseMigrator("jdbc:postgresql://x/y"));
    }

    /** Every version is recorded once, and the unique and cascading keys are in force. */
    private static void assertSchema(Connection opened) throws SQLException {
        // The passed connection is declared as a resource so it is closed together with the
        // statement.
        try (Connection connection = opened; Statement statement = connection.createStatement()) {
            try (ResultSet rows = statement.executeQuery("SELECT COUNT(*), MAX(version) FROM schema_migration")) {
                rows.next();
                // Three rows with a maximum of 3 mean each migration ran exactly once.
                assertEquals(3, rows.getInt(1));
                assertEquals(3, rows.getInt(2));
            }
            String account = UUID.randomUUID().toString();
            String email = account + "@example.com";
            statement.execute("INSERT INTO accounts VALUES ('" + account + "', '" + email + "', X'00', X'00', 0)");
            // The same email under a new ID violates the unique email key.
            assertThrows(SQLException.class, () -> statement.execute(
                    "INSERT INTO accounts VALUES ('" + UUID.randomUUID() + "', '" + email + "', X'00', X'00', 0)"));
            String agent = "agent-" + account;
            statement.execute("INSERT INTO account_devices VALUES ('" + UUID.randomUUID() + "', '" + account
                    + "', 'pc', 0, 0, '" + agent + "')");
            // A second device with the same agent ID violates its unique key, even under the same
            // account.
            assertThrows(SQLException.class, () -> statement.execute("INSERT INTO account_devices VALUES ('"
                    + UUID.randomUUID() + "', '" + account + "', 'pc', 0, 0, '" + agent + "')"));
            // The first nine characters of the account UUID form a nine-character device ID for
            // the quick-connect row.
            statement.execute("INSERT INTO quick_connect_devices VALUES ('" + account.substring(0, 9) + "', '"
                    + account + "', X'00', X'00', 0)");
            // Deleting the account must cascade to both device tables, so the summed count below
            // is zero.
            statement.execute("DELETE FROM accounts WHERE id='" + account + "'");
            try (ResultSet rows = statement.executeQuery("SELECT (SELECT COUNT(*) FROM account_devices WHERE account_id='"
                    + account + "') + (SELECT COUNT(*) FROM quick_connect_devices WHERE account_id='" + account + "')")) {
                rows.next();
                assertEquals(0, rows.getInt(1));
            }
        }
    }
}
