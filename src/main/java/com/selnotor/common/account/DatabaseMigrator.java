/*
 * Brings a MySQL or H2 database up to the newest schema version known here and records each
 * applied version in a schema_migration table, where version n is the n-th entry of MIGRATIONS.
 * migrate picks the dialect from the JDBC URL prefix. For MySQL it first creates the database over
 * a server-level URL, then runs inline DDL chosen by version number. For H2 it loads SQL scripts
 * from the classpath and runs them all in one transaction. Both paths start from the highest
 * recorded version, so a rerun only applies what is missing.
 */
package com.selnotor.common.account;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;

/** Applies versioned H2 or MySQL schema migrations to the configured database. */
public final class DatabaseMigrator {
    /**
     * List position defines the version number (index i is version i+1), so new entries go at the
     * end. The MySQL path uses these names only for the record row, and a version with no branch
     * in applyMySqlMigration is recorded without running anything.
     */
    private static final List<String> MIGRATIONS = List.of("V1__accounts_and_devices.sql",
            "V2__device_agent_identity.sql", "V3__quick_connect_devices.sql");
    private final String jdbcUrl;
    private final String username;
    private final String password;

    public DatabaseMigrator(String jdbcUrl) { this(jdbcUrl, null, null); }

    public DatabaseMigrator(String jdbcUrl, String username, String password) {
        // Rejecting null and other URL prefixes here lets migrate and the dialect checks treat any
        // URL not starting with jdbc:mysql: as H2.
        if (jdbcUrl == null || (!jdbcUrl.startsWith("jdbc:h2:") && !jdbcUrl.startsWith("jdbc:mysql:"))) {
            throw new IllegalArgumentException("Only H2 and MySQL JDBC URLs are supported");
        }
        this.jdbcUrl = jdbcUrl; this.username = username; this.password = password;
    }

    /**
     * synchronized serializes concurrent calls on the same instance. The MySQL database is created
     * before connect opens jdbcUrl, because that URL names a database in its path.
     */
    public synchronized void migrate() throws SQLException, IOException {
        if (jdbcUrl.startsWith("jdbc:mysql:")) ensureMySqlDatabase();
        try (Connection connection = connect(jdbcUrl, username, password)) {
            if (jdbcUrl.startsWith("jdbc:mysql:")) migrateMySql(connection); else migrateH2(connection);
        }
    }

    private void migrateH2(Connection connection) throws SQLException, IOException {
        // With auto-commit off, every pending script and its schema_migration row commit together
        // or are rolled back together.
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS schema_migration ("
                    + "version INT PRIMARY KEY, name VARCHAR(200) NOT NULL, applied_at BIGINT NOT NULL)");
            // Highest recorded version: with rows for 1 and 2, current is 2 and the loop runs only
            // index 2, the V3 script.
            int current = currentVersion(statement);
            if (current > MIGRATIONS.size()) {
                throw new SQLException("Database schema is newer than this application");
            }
            for (int i = current; i < MIGRATIONS.size(); i++) {
                // Splits on every semicolon, so a script's statements must not contain a semicolon
                // inside a literal. Blank pieces, such as the text after the final semicolon, are
                // skipped.
                for (String command : loadMigration(MIGRATIONS.get(i)).split(";")) {
                    if (!command.isBlank()) statement.execute(command.trim());
                }
                recordMigration(connection, i + 1, MIGRATIONS.get(i));
            }
            connection.commit();
        } catch (SQLException | IOException exception) {
            // Rolls back the whole batch, including earlier scripts in this run, then rethrows.
            // The finally block restores auto-commit on both the success and the failure path.
            connection.rollback();
            throw exception;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * No transaction wraps these steps and each version is recorded right after its DDL. Every
     * statement is guarded by IF NOT EXISTS or an existence check, so a rerun after partial
     * application can succeed.
     */
    private void migrateMySql(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS schema_migration ("
                    + "version INT PRIMARY KEY, name VARCHAR(200) NOT NULL, applied_at BIGINT NOT NULL)"
                    + " ENGINE=InnoDB");
            int current = currentVersion(statement);
            if (current > MIGRATIONS.size()) throw new SQLException("Database schema is newer than this application");
            for (int i = current; i < MIGRATIONS.size(); i++) {
                applyMySqlMigration(statement, i + 1);
                recordMigration(connection, i + 1, MIGRATIONS.get(i));
            }
        }
    }

    private static void applyMySqlMigration(Statement s, int version) throws SQLException {
        if (version == 1) {
            s.execute("CREATE TABLE IF NOT EXISTS accounts (id CHAR(36) NOT NULL PRIMARY KEY,"
                    + " email VARCHAR(320) NOT NULL, password_salt VARBINARY(32) NOT NULL,"
                    + " password_hash VARBINARY(64) NOT NULL, created_at BIGINT NOT NULL,"
                    + " CONSTRAINT uq_accounts_email UNIQUE (email)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
                    + " COLLATE=utf8mb4_unicode_ci");
            s.execute("CREATE TABLE IF NOT EXISTS account_devices (id CHAR(36) NOT NULL PRIMARY KEY,"
                    + " account_id CHAR(36) NOT NULL, device_name VARCHAR(120) NOT NULL,"
                    + " created_at BIGINT NOT NULL, last_seen_at BIGINT NOT NULL,"
                    + " CONSTRAINT fk_devices_account FOREIGN KEY (account_id) REFERENCES accounts(id) ON DELETE CASCADE,"
                    + " INDEX ix_account_devices_account (account_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
                    + " COLLATE=utf8mb4_unicode_ci");
        } else if (version == 2) {
            // The information_schema checks make version 2 rerunnable, because this ALTER and
            // CREATE INDEX have no IF NOT EXISTS form here.
            if (!columnExists(s, "account_devices", "agent_id"))
                s.execute("ALTER TABLE account_devices ADD COLUMN agent_id VARCHAR(160) NULL");
            if (!indexExists(s, "account_devices", "ux_account_devices_agent_id"))
                s.execute("CREATE UNIQUE INDEX ux_account_devices_agent_id ON account_devices(agent_id)");
        } else if (version == 3) {
            s.execute("CREATE TABLE IF NOT EXISTS quick_connect_devices (device_id VARCHAR(9) NOT NULL PRIMARY KEY,"
                    + " account_id CHAR(36) NOT NULL UNIQUE, pin_salt VARBINARY(32) NOT NULL,"
                    + " pin_hash VARBINARY(64) NOT NULL, updated_at BIGINT NOT NULL,"
                    + " CONSTRAINT fk_quick_connect_account FOREIGN KEY (account_id)"
                    + " REFERENCES accounts(id) ON DELETE CASCADE) ENGINE=InnoDB"
                    + " DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
        }
    }

    /**
     * Counts matching rows in information_schema for the current database (DATABASE()). The table
     * and column names are inserted directly into the query text, and the only callers pass
     * constant names.
     */
    private static boolean columnExists(Statement s, String table, String column) throws SQLException {
        try (ResultSet r = s.executeQuery("SELECT COUNT(*) FROM information_schema.columns"
                + " WHERE table_schema=DATABASE() AND table_name='" + table + "' AND column_name='" + column + "'")) {
            r.next();
            return r.getInt(1) > 0;
        }
    }

    /**
     * information_schema.statistics has one row per indexed column, so the count can exceed one,
     * and only a count above zero is tested.
     */
    private static boolean indexExists(Statement s, String table, String index) throws SQLException {
        try (ResultSet r = s.executeQuery("SELECT COUNT(*) FROM information_schema.statistics"
                + " WHERE table_schema=DATABASE() AND table_name='" + table + "' AND index_name='" + index + "'")) {
            r.next();
            return r.getInt(1) > 0;
        }
    }

    private static int currentVersion(Statement statement) throws SQLException {
        // COALESCE turns an empty table into 0, so a fresh database applies every migration from
        // V1.
        try (ResultSet result = statement.executeQuery("SELECT COALESCE(MAX(version), 0) FROM schema_migration")) {
            return result.next() ? result.getInt(1) : 0;
        }
    }

    private static void recordMigration(Connection connection, int version, String name) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO schema_migration(version, name, applied_at) VALUES (?, ?, ?)")) {
            // applied_at is wall-clock epoch milliseconds.
            insert.setInt(1, version); insert.setString(2, name); insert.setLong(3, Instant.now().toEpochMilli());
            insert.executeUpdate();
        }
    }

    private void ensureMySqlDatabase() throws SQLException {
        // The database created is taken from SELNOTOR_DB_NAME, not from the URL path; the URL path
        // is only checked to be present.
        String configuredName = System.getenv().getOrDefault("SELNOTOR_DB_NAME", "32bitz_selnotor");
        // The name is placed inside a backtick-quoted identifier in CREATE DATABASE, so only
        // letters, digits and underscores up to 64 characters pass.
        if (!configuredName.matches("[A-Za-z0-9_]{1,64}")) {
            throw new SQLException("SELNOTOR_DB_NAME is invalid");
        }
        String database = jdbcUrl.replaceFirst("\\?.*$", "");
        int slash = database.lastIndexOf('/');
        if (slash < "jdbc:mysql://".length()) {
            throw new SQLException("MySQL JDBC URL must include a database name");
        }
        String hostUrl = database.substring(0, slash + 1) + "?" + (jdbcUrl.contains("?")
                ? jdbcUrl.substring(jdbcUrl.indexOf('?') + 1) : "");
        try (Connection connection = connect(hostUrl, username, password); Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE IF NOT EXISTS `" + configuredName
                    + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
        }
    }

    static Connection connect(String jdbcUrl) throws SQLException { return connect(jdbcUrl, null, null); }

    static Connection connect(String jdbcUrl, String username, String password) throws SQLException {
        // A null username selects the URL-only overload. A null password with a username is sent
        // as an empty string.
        if (username == null) return DriverManager.getConnection(jdbcUrl);
        return DriverManager.getConnection(jdbcUrl, username, password == null ? "" : password);
    }

    private static String loadMigration(String name) throws IOException {
        String resource = "/db/migration/" + name;
        // Scripts are classpath resources read as UTF-8. A missing script raises IOException,
        // which on the H2 path rolls back the batch.
        try (InputStream stream = DatabaseMigrator.class.getResourceAsStream(resource)) {
            if (stream == null) throw new IOException("Missing database migration " + resource);
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
