/*
 * Stores and checks local accounts and their devices in a JDBC database, and each database call
 * opens its own connection through DatabaseMigrator and closes it before returning. Passwords,
 * Quick Connect installation secrets and PINs are kept only as a random 16-byte salt plus a
 * PBKDF2-HMAC-SHA256 digest. Checks recompute the digest with the stored salt and compare the two
 * with MessageDigest.isEqual. Quick Connect devices get a synthetic email address so they share
 * the accounts table with email sign-ups, while a second table holds their PIN digest. The two
 * register-or-refresh methods run their read-then-write steps in one transaction with row locks;
 * the other writes are single statements.
 */
package com.selnotor.common.account;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class AccountService {
    /**
     * Work factor for PBKDF2. hash() uses it both when storing and when checking, and no per-row
     * iteration count is kept, so changing it makes every existing stored digest stop matching.
     */
    private static final int ITERATIONS = 310_000;
    /**
     * Derived key length in bits, so every stored digest is 32 bytes.
     */
    private static final int HASH_BITS = 256;
    private static final int SALT_BYTES = 16;
    /**
     * One static generator supplies every salt for all instances of the service.
     */
    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
    /**
     * The user and password are null when the one-argument constructor is used; they are passed
     * unchanged to DatabaseMigrator.connect.
     */
    private final String jdbcUrl, jdbcUser, jdbcPassword;

    public AccountService(String jdbcUrl) {
        this(jdbcUrl, null, null);
    }

    public AccountService(String jdbcUrl, String jdbcUser, String jdbcPassword) {
        this.jdbcUrl = jdbcUrl;
        this.jdbcUser = jdbcUser;
        this.jdbcPassword = jdbcPassword;
    }

    private Connection connect() throws SQLException {
        return DatabaseMigrator.connect(jdbcUrl, jdbcUser, jdbcPassword);
    }

    /**
     * Both inputs are validated before any hashing or database work, so bad input fails with
     * IllegalArgumentException and nothing is written. The returned Account carries the normalized
     * address and the same instant that was stored.
     */
    public Account create(String email, char[] password) throws SQLException {
        String normalized = normalizeEmail(email);
        validatePassword(password);
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] hash = hash(password, salt);
        UUID id = UUID.randomUUID();
        Instant now = Instant.now();
        try (Connection c = connect();
             PreparedStatement s = c.prepareStatement(
                     "INSERT INTO accounts(id,email,password_salt,password_hash,created_at) VALUES(?,?,?,?,?)")) {
            s.setString(1, id.toString());
            s.setString(2, normalized);
            s.setBytes(3, salt);
            s.setBytes(4, hash);
            s.setLong(5, now.toEpochMilli());
            s.executeUpdate();
        }
        return new Account(id, normalized, now);
    }

    /**
     * Registers one Quick Connect device as a local account keyed by its 9-digit ID.
     *
     * <p>An existing registration can replace its PIN by presenting the installation secret that
     * was used to create it.</p>
     */
    public Account registerQuickConnectDevice(String deviceId, char[] deviceSecret, char[] pin)
            throws SQLException {
        // Validation runs first, so malformed input throws before the two PBKDF2 runs below.
        validateQuickConnectCredentials(deviceId, deviceSecret, pin);
        // For example, ID 123456789 becomes the local part of the synthetic address, so each
        // device ID maps to at most one accounts row, found by email below.
        String email = deviceId + "@quick.selnotor.local";
        // Both fresh digests are computed before the connection opens, which keeps these PBKDF2
        // runs out of the transaction. The account digest is written only when no account exists
        // yet.
        byte[] accountSalt = new byte[SALT_BYTES];
        byte[] pinSalt = new byte[SALT_BYTES];
        RANDOM.nextBytes(accountSalt);
        RANDOM.nextBytes(pinSalt);
        byte[] accountHash = hash(deviceSecret, accountSalt);
        byte[] pinHash = hash(pin, pinSalt);
        UUID accountId = null;
        Instant now = Instant.now();
        try (Connection connection = connect()) {
            // Manual commit makes the account row and the device row succeed or roll back
            // together.
            connection.setAutoCommit(false);
            try {
                // FOR UPDATE locks the matching account row until commit or rollback, so a
                // concurrent registration of the same ID waits instead of racing the checks below.
                try (PreparedStatement query = connection.prepareStatement(
                        "SELECT id,password_salt,password_hash,created_at FROM accounts "
                                + "WHERE email=? FOR UPDATE")) {
                    query.setString(1, email);
                    try (ResultSet rows = query.executeQuery()) {
                        if (rows.next()) {
                            accountId = UUID.fromString(rows.getString("id"));
                            byte[] storedSalt = rows.getBytes("password_salt");
                            byte[] storedHash = rows.getBytes("password_hash");
                            // The presented secret is rehashed with the stored salt. A mismatch
                            // throws below, and the catch then rolls back the transaction.
                            byte[] candidate = hash(deviceSecret, storedSalt);
                            boolean matches = MessageDigest.isEqual(storedHash, candidate);
                            // Digest buffers are zeroed before the possible throw, so they are
                            // cleared on both outcomes.
                            java.util.Arrays.fill(candidate, (byte) 0);
                            java.util.Arrays.fill(storedSalt, (byte) 0);
                            java.util.Arrays.fill(storedHash, (byte) 0);
                            if (!matches) {
                                throw new IllegalArgumentException(
                                        "Quick Connect device secret is invalid");
                            }
                            // For an existing account, the returned Account reports its original
                            // creation time rather than the current time.
                            now = Instant.ofEpochMilli(rows.getLong("created_at"));
                        }
                    }
                }

                // accountId is still null only when no account row matched, so only then is a new
                // account inserted.
                if (accountId == null) {
                    accountId = UUID.randomUUID();
                    try (PreparedStatement insert = connection.prepareStatement(
                            "INSERT INTO accounts(id,email,password_salt,password_hash,created_at)"
                                    + " VALUES(?,?,?,?,?)")) {
                        insert.setString(1, accountId.toString());
                        insert.setString(2, email);
                        insert.setBytes(3, accountSalt);
                        insert.setBytes(4, accountHash);
                        insert.setLong(5, now.toEpochMilli());
                        insert.executeUpdate();
                    }
                }

                // registered records whether a device row already exists; that choice decides
                // between UPDATE and INSERT below.
                boolean registered = false;
                try (PreparedStatement query = connection.prepareStatement(
                        "SELECT account_id FROM quick_connect_devices WHERE device_id=? FOR UPDATE")) {
                    query.setString(1, deviceId);
                    try (ResultSet rows = query.executeQuery()) {
                        if (rows.next()) {
                            registered = true;
                            // A device row linked to any account other than the one just found or
                            // created is rejected, and the whole transaction rolls back.
                            if (!accountId.equals(UUID.fromString(rows.getString(1)))) {
                                throw new IllegalArgumentException(
                                        "Quick Connect ID belongs to another installation");
                            }
                        }
                    }
                }

                // An existing registration keeps its row and account link; only the PIN salt,
                // digest and timestamp are replaced.
                if (registered) {
                    try (PreparedStatement update = connection.prepareStatement(
                            "UPDATE quick_connect_devices SET pin_salt=?,pin_hash=?,updated_at=? "
                                    + "WHERE device_id=?")) {
                        update.setBytes(1, pinSalt);
                        update.setBytes(2, pinHash);
                        update.setLong(3, Instant.now().toEpochMilli());
                        update.setString(4, deviceId);
                        update.executeUpdate();
                    }
                } else {
                    try (PreparedStatement insert = connection.prepareStatement(
                            "INSERT INTO quick_connect_devices"
                                    + "(device_id,account_id,pin_salt,pin_hash,updated_at)"
                                    + " VALUES(?,?,?,?,?)")) {
                        insert.setString(1, deviceId);
                        insert.setString(2, accountId.toString());
                        insert.setBytes(3, pinSalt);
                        insert.setBytes(4, pinHash);
                        insert.setLong(5, Instant.now().toEpochMilli());
                        insert.executeUpdate();
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException failure) {
                connection.rollback();
                throw failure;
            } finally {
                // The connection is switched back to auto-commit whether the transaction committed
                // or rolled back.
                connection.setAutoCommit(true);
            }
        } finally {
            // The locally generated salts and digests are zeroed on every path, including failures
            // thrown from the transaction.
            java.util.Arrays.fill(accountSalt, (byte) 0);
            java.util.Arrays.fill(pinSalt, (byte) 0);
            java.util.Arrays.fill(accountHash, (byte) 0);
            java.util.Arrays.fill(pinHash, (byte) 0);
        }
        // accountId is non-null here because either the lookup or the insert branch set it.
        return new Account(accountId, email, now);
    }

    /**
     * Malformed input returns empty instead of throwing, so a caller cannot tell a bad format
     * apart from a wrong PIN.
     */
    public Optional<Account> authenticateQuickConnect(String deviceId, char[] pin)
            throws SQLException {
        if (deviceId == null || !deviceId.matches("[0-9]{9}")
                || !QuickConnectPasswordPolicy.isValid(pin)) {
            return Optional.empty();
        }
        // The join returns the PIN digest and the account fields in one query, keyed by device ID.
        try (Connection connection = connect();
             PreparedStatement query = connection.prepareStatement(
                     "SELECT q.account_id,q.pin_salt,q.pin_hash,a.email,a.created_at "
                             + "FROM quick_connect_devices q "
                             + "JOIN accounts a ON a.id=q.account_id WHERE q.device_id=?")) {
            query.setString(1, deviceId);
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) {
                    // Hash anyway so an unknown ID costs as much as a known one.
                    byte[] dummySalt = new byte[SALT_BYTES];
                    byte[] dummyHash = hash(pin, dummySalt);
                    java.util.Arrays.fill(dummyHash, (byte) 0);
                    java.util.Arrays.fill(dummySalt, (byte) 0);
                    return Optional.empty();
                }
                byte[] salt = rows.getBytes("pin_salt");
                byte[] expected = rows.getBytes("pin_hash");
                // The candidate PIN is hashed with the stored salt; all three buffers are zeroed
                // before the result is built.
                byte[] actual = hash(pin, salt);
                boolean matches = MessageDigest.isEqual(expected, actual);
                java.util.Arrays.fill(salt, (byte) 0);
                java.util.Arrays.fill(expected, (byte) 0);
                java.util.Arrays.fill(actual, (byte) 0);
                // Success builds the Account from the joined accounts columns; a mismatch returns
                // empty.
                return matches
                        ? Optional.of(new Account(UUID.fromString(rows.getString("account_id")),
                                rows.getString("email"),
                                Instant.ofEpochMilli(rows.getLong("created_at"))))
                        : Optional.empty();
            }
        }
    }

    /**
     * Bad input never throws here. A password outside 12 to 1024 characters or an unparseable
     * email returns empty before any connection is opened.
     */
    public Optional<Account> authenticate(String emailInput, char[] password) throws SQLException {
        if (password == null || password.length < 12 || password.length > 1024) return Optional.empty();
        String email;
        try {
            email = normalizeEmail(emailInput);
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
        try (Connection c = connect();
             PreparedStatement s = c.prepareStatement(
                     "SELECT id,email,password_salt,password_hash,created_at FROM accounts WHERE email=?")) {
            s.setString(1, email);
            try (ResultSet r = s.executeQuery()) {
                // An unknown email returns empty at once.
                if (!r.next()) return Optional.empty();
                byte[] salt = r.getBytes("password_salt");
                byte[] expected = r.getBytes("password_hash");
                byte[] actual = hash(password, salt);
                // A wrong password gives empty; otherwise the Account is built from the stored
                // row, with the address in its normalized form.
                if (!MessageDigest.isEqual(expected, actual)) return Optional.empty();
                return Optional.of(new Account(UUID.fromString(r.getString("id")), r.getString("email"),
                        Instant.ofEpochMilli(r.getLong("created_at"))));
            }
        }
    }

    /**
     * Only identity fields are read, never salt or digest. A null id throws from id.toString()
     * before any query runs.
     */
    public Optional<Account> find(UUID id) throws SQLException {
        try (Connection c = connect();
             PreparedStatement s = c.prepareStatement(
                     "SELECT id,email,created_at FROM accounts WHERE id=?")) {
            s.setString(1, id.toString());
            try (ResultSet r = s.executeQuery()) {
                return r.next()
                        ? Optional.of(new Account(UUID.fromString(r.getString(1)), r.getString(2),
                        Instant.ofEpochMilli(r.getLong(3))))
                        : Optional.empty();
            }
        }
    }

    /**
     * An invalid address throws before the update. An update count other than 1 means no such id
     * and gives empty; otherwise the row is read back so the result reflects what was stored.
     */
    public Optional<Account> updateEmail(UUID id, String rawEmail) throws SQLException {
        String email = normalizeEmail(rawEmail);
        try (Connection c = connect()) {
            try (PreparedStatement s = c.prepareStatement("UPDATE accounts SET email=? WHERE id=?")) {
                s.setString(1, email);
                s.setString(2, id.toString());
                if (s.executeUpdate() != 1) return Optional.empty();
            }
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT id,email,created_at FROM accounts WHERE id=?")) {
                s.setString(1, id.toString());
                try (ResultSet r = s.executeQuery()) {
                    return r.next()
                            ? Optional.of(new Account(UUID.fromString(r.getString(1)), r.getString(2),
                            Instant.ofEpochMilli(r.getLong(3)))) : Optional.empty();
                }
            }
        }
    }

    /**
     * The new password is checked first, so an invalid one throws even when the current password
     * is wrong. An unknown id or a wrong current password returns false.
     */
    public boolean changePassword(UUID id, char[] currentPassword, char[] nextPassword) throws SQLException {
        validatePassword(nextPassword);
        try (Connection c = connect()) {
            try (PreparedStatement query = c.prepareStatement(
                    "SELECT password_salt,password_hash FROM accounts WHERE id=?")) {
                query.setString(1, id.toString());
                byte[] salt;
                byte[] expected;
                try (ResultSet rows = query.executeQuery()) {
                    if (!rows.next()) return false;
                    salt = rows.getBytes(1);
                    expected = rows.getBytes(2);
                }
                // A null or oversized current password returns false without hashing.
                if (currentPassword == null || currentPassword.length > 1024
                        || !MessageDigest.isEqual(expected, hash(currentPassword, salt))) return false;
            }
            // The new password gets a fresh salt instead of reusing the old one.
            byte[] salt = new byte[SALT_BYTES];
            RANDOM.nextBytes(salt);
            byte[] hash = hash(nextPassword, salt);
            try (PreparedStatement update = c.prepareStatement(
                    "UPDATE accounts SET password_salt=?,password_hash=? WHERE id=?")) {
                update.setBytes(1, salt);
                update.setBytes(2, hash);
                update.setString(3, id.toString());
                // True only when exactly one row took the new salt and digest.
                return update.executeUpdate() == 1;
            }
        }
    }

    /**
     * True only when exactly one accounts row with this id was deleted.
     */
    public boolean delete(UUID id) throws SQLException {
        try (Connection c = connect();
             PreparedStatement s = c.prepareStatement("DELETE FROM accounts WHERE id=?")) {
            s.setString(1, id.toString());
            return s.executeUpdate() == 1;
        }
    }

    /**
     * Creates a device with no agent ID. The name is trimmed first, so "  Laptop  " is stored as
     * "Laptop", while a blank name or one over 120 characters throws.
     */
    public AccountDevice registerDevice(UUID accountId, String rawName) throws SQLException {
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty() || name.length() > 120) throw new IllegalArgumentException("Device name must be 1-120 characters");
        // Truncating to whole milliseconds makes the returned instants equal to the
        // epoch-millisecond values stored and later read back by listDevices.
        Instant now = Instant.ofEpochMilli(Instant.now().toEpochMilli());
        UUID id = UUID.randomUUID();
        try (Connection c = connect();
             PreparedStatement s = c.prepareStatement(
                     "INSERT INTO account_devices(id,account_id,device_name,created_at,last_seen_at) VALUES(?,?,?,?,?)")) {
            s.setString(1, id.toString());
            s.setString(2, accountId.toString());
            s.setString(3, name);
            s.setLong(4, now.toEpochMilli());
            s.setLong(5, now.toEpochMilli());
            s.executeUpdate();
        }
        return new AccountDevice(id, accountId, name, now, now);
    }

    /**
     * Rows come back oldest first. The result is an unmodifiable copy, which is empty when the
     * account has no devices.
     */
    public List<AccountDevice> listDevices(UUID accountId) throws SQLException {
        List<AccountDevice> result = new ArrayList<>();
        try (Connection c = connect();
             PreparedStatement s = c.prepareStatement(
                     "SELECT id,account_id,device_name,created_at,last_seen_at,agent_id "
                             + "FROM account_devices WHERE account_id=? ORDER BY created_at")) {
            s.setString(1, accountId.toString());
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    result.add(new AccountDevice(UUID.fromString(r.getString(1)),
                            UUID.fromString(r.getString(2)), r.getString(3),
                            Instant.ofEpochMilli(r.getLong(4)), Instant.ofEpochMilli(r.getLong(5)),
                            r.getString(6), false));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Creates or refreshes the device row bound to an agent ID for the given account.
     */
    public AccountDevice registerAgentDevice(UUID accountId, String rawAgentId, String rawName)
            throws SQLException {
        // The agent ID is not trimmed, but isBlank rejects an empty or whitespace-only value; 160
        // characters is the upper bound.
        if (accountId == null) throw new IllegalArgumentException("accountId is required");
        String agentId = rawAgentId == null ? "" : rawAgentId;
        if (agentId.isBlank() || agentId.length() > 160) {
            throw new IllegalArgumentException("Agent ID must be 1-160 characters");
        }
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty() || name.length() > 120) {
            throw new IllegalArgumentException("Device name must be 1-120 characters");
        }
        Instant now = Instant.now();
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            try {
                // The lookup is by agent ID across all accounts, locked with FOR UPDATE, so an
                // agent ID already bound to a different account is rejected instead of being
                // moved.
                UUID deviceId = null;
                try (PreparedStatement query = c.prepareStatement(
                        "SELECT id,account_id FROM account_devices WHERE agent_id=? FOR UPDATE")) {
                    query.setString(1, agentId);
                    try (ResultSet rows = query.executeQuery()) {
                        if (rows.next()) {
                            deviceId = UUID.fromString(rows.getString(1));
                            if (!accountId.equals(UUID.fromString(rows.getString(2)))) {
                                throw new IllegalArgumentException("Agent ID belongs to another account");
                            }
                        }
                    }
                }
                // A new agent gets a fresh device id, with creation and last-seen times both set
                // to now.
                if (deviceId == null) {
                    deviceId = UUID.randomUUID();
                    try (PreparedStatement insert = c.prepareStatement(
                            "INSERT INTO account_devices(id,account_id,device_name,created_at,"
                                    + "last_seen_at,agent_id) VALUES(?,?,?,?,?,?)")) {
                        insert.setString(1, deviceId.toString());
                        insert.setString(2, accountId.toString());
                        insert.setString(3, name);
                        insert.setLong(4, now.toEpochMilli());
                        insert.setLong(5, now.toEpochMilli());
                        insert.setString(6, agentId);
                        insert.executeUpdate();
                    }
                } else {
                    // Refreshing renames the device and bumps last-seen. The account_id condition
                    // repeats the ownership check inside the SQL itself.
                    try (PreparedStatement update = c.prepareStatement(
                            "UPDATE account_devices SET device_name=?,last_seen_at=? "
                                    + "WHERE id=? AND account_id=?")) {
                        update.setString(1, name);
                        update.setLong(2, now.toEpochMilli());
                        update.setString(3, deviceId.toString());
                        update.setString(4, accountId.toString());
                        update.executeUpdate();
                    }
                }
                c.commit();
                // The returned device uses now for both timestamps, even when an existing row was
                // refreshed.
                return new AccountDevice(deviceId, accountId, name, now, now, agentId, true);
            } catch (SQLException | RuntimeException failure) {
                c.rollback();
                throw failure;
            } finally {
                c.setAutoCommit(true);
            }
        }
    }

    /**
     * The account id scopes the delete, so a device id belonging to another account deletes
     * nothing and returns false.
     */
    public boolean removeDevice(UUID accountId, UUID deviceId) throws SQLException {
        try (Connection c = connect();
             PreparedStatement s = c.prepareStatement(
                     "DELETE FROM account_devices WHERE account_id=? AND id=?")) {
            s.setString(1, accountId.toString());
            s.setString(2, deviceId.toString());
            return s.executeUpdate() == 1;
        }
    }

    /**
     * The name rules match registerDevice. False means no device with this id belongs to the
     * account.
     */
    public boolean renameDevice(UUID accountId, UUID deviceId, String rawName) throws SQLException {
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty() || name.length() > 120) throw new IllegalArgumentException("Device name must be 1-120 characters");
        try (Connection c = connect();
             PreparedStatement s = c.prepareStatement(
                     "UPDATE account_devices SET device_name=? WHERE account_id=? AND id=?")) {
            s.setString(1, name);
            s.setString(2, accountId.toString());
            s.setString(3, deviceId.toString());
            return s.executeUpdate() == 1;
        }
    }

    /**
     * Sets last-seen to the current time. False means the device is not found under this account.
     */
    public boolean touchDevice(UUID accountId, UUID deviceId) throws SQLException {
        try (Connection c = connect();
             PreparedStatement s = c.prepareStatement(
                     "UPDATE account_devices SET last_seen_at=? WHERE account_id=? AND id=?")) {
            s.setLong(1, Instant.now().toEpochMilli());
            s.setString(2, accountId.toString());
            s.setString(3, deviceId.toString());
            return s.executeUpdate() == 1;
        }
    }

    private static String normalizeEmail(String value) {
        if (value == null) throw new IllegalArgumentException("Email is required");
        String email = value.trim().toLowerCase(Locale.ROOT);
        if (email.length() > 320 || !email.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
            throw new IllegalArgumentException("Invalid email address");
        return email;
    }

    /**
     * Shared length rule for create and changePassword; null also fails here.
     */
    private static void validatePassword(char[] password) {
        if (password == null || password.length < 12 || password.length > 1024)
            throw new IllegalArgumentException("Password must be 12-1024 characters");
    }

    private static void validateQuickConnectCredentials(
            String deviceId, char[] deviceSecret, char[] pin) {
        // The ID must be exactly nine ASCII digits, so "12345678" and "12345678a" are both
        // rejected.
        if (deviceId == null || !deviceId.matches("[0-9]{9}")) {
            throw new IllegalArgumentException("Quick Connect ID must contain exactly 9 digits");
        }
        // The secret must be 32 to 128 characters drawn from letters, digits, underscore and
        // hyphen; the length test runs before the pattern match.
        if (deviceSecret == null || deviceSecret.length < 32 || deviceSecret.length > 128
                || !new String(deviceSecret).matches("[A-Za-z0-9_-]{32,128}")) {
            throw new IllegalArgumentException("Quick Connect installation secret is invalid");
        }
        // The PIN accepts whatever QuickConnectPasswordPolicy.isValid allows, the same rule
        // authenticateQuickConnect applies.
        if (!QuickConnectPasswordPolicy.isValid(pin)) {
            throw new IllegalArgumentException(
                    "Quick Connect requires a 5-digit PIN or a 12-64 character password");
        }
    }

    /**
     * Any failure while deriving the key is rethrown as SQLException, so callers handle a single
     * checked exception type.
     */
    private static byte[] hash(char[] password, byte[] salt) throws SQLException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new SQLException("Password hashing is unavailable", e);
        } finally {
            // Clears the copy of the password held inside the spec, whether derivation succeeded
            // or failed.
            spec.clearPassword();
        }
    }
}
