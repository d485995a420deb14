/*
 * Checks AccountService against a fresh, migrated in-memory H2 database in each test. The tests
 * cover the life cycle of password accounts, the devices listed under an account and quick-connect
 * devices that sign in by device ID and PIN. Throughout, a call that names another account's
 * device returns false or throws rather than changing it, and lookups of unknown IDs come back
 * empty instead of failing.
 */
package com.selnotor.common.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class AccountServiceTest {
    private static final char[] PASSWORD = "correct horse battery".toCharArray();
    private static final char[] SECRET = "installation-secret-0123456789abcdef".toCharArray();

    @Test
    void managesAccounts() throws Exception {
        // Each test gets its own database from migratedH2, so accounts created here never meet
        // those of another test.
        AccountService accounts = new AccountService(DatabaseMigratorTest.migratedH2());
        // Surrounding spaces are trimmed and the address is lower-cased before storage, as the
        // next assertion shows.
        Account account = accounts.create(" Alice@Example.COM ", PASSWORD);
        assertEquals("alice@example.com", account.email());
        // A second account with the same normalized address fails in the database with
        // SQLException, not with a validation error.
        assertThrows(SQLException.class, () -> accounts.create("alice@example.com", PASSWORD));
        // A password this short and a string without an email shape are both rejected before any
        // insert.
        assertThrows(IllegalArgumentException.class, () -> accounts.create("bob@example.com", "short".toCharArray()));
        assertThrows(IllegalArgumentException.class, () -> accounts.create("not-an-email", PASSWORD));
        // Login ignores letter case because the entered address is normalized the same way as the
        // stored one.
        assertEquals(account.id(), accounts.authenticate("ALICE@example.com", PASSWORD).orElseThrow().id());
        assertTrue(accounts.authenticate("alice@example.com", "wrong password!".toCharArray()).isEmpty());
        assertEquals(account.email(), accounts.find(account.id()).orElseThrow().email());

        assertEquals("alice@new.example", accounts.updateEmail(account.id(), "alice@new.example").orElseThrow().email());
        // An unknown account yields an empty Optional rather than an exception.
        assertTrue(accounts.updateEmail(UUID.randomUUID(), "x@example.com").isEmpty());

        char[] next = "another long password".toCharArray();
        // A wrong current password returns false and leaves the old password in force, which the
        // successful change on the next line relies on.
        assertFalse(accounts.changePassword(account.id(), "wrong password!".toCharArray(), next));
        assertTrue(accounts.changePassword(account.id(), PASSWORD, next));
        assertTrue(accounts.authenticate("alice@new.example", PASSWORD).isEmpty());
        assertTrue(accounts.authenticate("alice@new.example", next).isPresent());

        assertTrue(accounts.delete(account.id()));
        // Deleting an account that is already gone reports false.
        assertFalse(accounts.delete(account.id()));
        assertTrue(accounts.find(account.id()).isEmpty());
    }

    @Test
    void managesDevices() throws Exception {
        AccountService accounts = new AccountService(DatabaseMigratorTest.migratedH2());
        UUID owner = accounts.create("owner@example.com", PASSWORD).id();
        UUID other = accounts.create("other@example.com", PASSWORD).id();
        AccountDevice laptop = accounts.registerDevice(owner, " Laptop ");
        assertEquals(List.of(laptop), accounts.listDevices(owner));
        // A name that is blank after trimming is refused.
        assertThrows(IllegalArgumentException.class, () -> accounts.registerDevice(owner, " "));

        assertTrue(accounts.renameDevice(owner, laptop.id(), "Work laptop"));
        // Another account cannot rename or touch the owner's device; both calls report false
        // instead of throwing.
        assertFalse(accounts.renameDevice(other, laptop.id(), "Stolen"));
        assertTrue(accounts.touchDevice(owner, laptop.id()));
        assertFalse(accounts.touchDevice(other, laptop.id()));

        AccountDevice agent = accounts.registerAgentDevice(owner, "agent-1", "Desk PC");
        // Registering the same agent ID again for the same owner reuses the device row and takes
        // the new name rather than adding a second device.
        assertEquals(agent.id(), accounts.registerAgentDevice(owner, "agent-1", "Desk PC 2").id());
        // An agent ID already bound to one account cannot be registered under another.
        assertThrows(IllegalArgumentException.class, () -> accounts.registerAgentDevice(other, "agent-1", "Mine"));
        List<AccountDevice> devices = accounts.listDevices(owner);
        // The list shows the laptop's new name first and the agent device second.
        assertEquals(List.of("Work laptop", "Desk PC 2"), devices.stream().map(AccountDevice::name).toList());
        assertEquals("agent-1", devices.get(1).agentId());

        // Removal is tied to ownership as well: the other account gets false and the owner's call
        // succeeds.
        assertFalse(accounts.removeDevice(other, laptop.id()));
        assertTrue(accounts.removeDevice(owner, laptop.id()));
        assertEquals(1, accounts.listDevices(owner).size());
    }

    @Test
    void registersAndAuthenticatesQuickConnectDevices() throws Exception {
        AccountService accounts = new AccountService(DatabaseMigratorTest.migratedH2());
        Account account = accounts.registerQuickConnectDevice("123456789", SECRET, "12345".toCharArray());
        // A quick-connect account gets a synthetic email built from the device ID and a fixed
        // local domain.
        assertEquals("123456789@quick.selnotor.local", account.email());
        assertEquals(account.id(), accounts.authenticateQuickConnect("123456789", "12345".toCharArray()).orElseThrow().id());
        // A wrong PIN and an unknown device ID both give an empty result, so a caller cannot tell
        // which part was wrong.
        assertTrue(accounts.authenticateQuickConnect("123456789", "54321".toCharArray()).isEmpty());
        assertTrue(accounts.authenticateQuickConnect("987654321", "12345".toCharArray()).isEmpty());

        // Re-registering with the same secret replaces the PIN; another secret may not take the ID over.
        assertEquals(account.id(), accounts.registerQuickConnectDevice(
                "123456789", SECRET, "permanent-password".toCharArray()).id());
        // The old PIN stops working once the device has re-registered with a permanent password.
        assertTrue(accounts.authenticateQuickConnect("123456789", "12345".toCharArray()).isEmpty());
        assertTrue(accounts.authenticateQuickConnect("123456789", "permanent-password".toCharArray()).isPresent());
        assertThrows(IllegalArgumentException.class, () -> accounts.registerQuickConnectDevice(
                "123456789", "another-installation-secret-0123456".toCharArray(), "12345".toCharArray()));
        // A five-digit device ID is refused, while nine digits are accepted above.
        assertThrows(IllegalArgumentException.class, () -> accounts.registerQuickConnectDevice(
                "12345", SECRET, "12345".toCharArray()));
    }
}
