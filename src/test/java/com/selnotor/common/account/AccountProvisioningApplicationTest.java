/*
 * Drives the account provisioning command-line tool both in this process and as a child JVM.
 * Argument and terminal checks run in-process, with the tool's logger captured. Account creation
 * runs as a separate java process wrapped in script so that System.console is present, and the
 * password and its confirmation are fed through standard input. The H2 and MySQL paths differ only
 * in whether SELNOTOR_DB_PASSWORD reaches the child, and each created account is then verified
 * through AccountService on the same database.
 */
package com.selnotor.common.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountProvisioningApplicationTest {
    private static final String PASSWORD = "correct horse battery";

    /**
     * JUnit gives each test a fresh temporary directory, so H2 files from one test never reach
     * another.
     */
    @TempDir
    Path dir;

    @Test
    void refusesWrongArgumentsAndAMissingTerminal() {
        List<String> logged = captureLog(() -> {
            AccountProvisioningApplication.main(new String[] {"--create", "x"});
            // Tests run without a terminal, so System.console() is null here.
            AccountProvisioningApplication.main(
                    new String[] {"--create-account", dir.resolve("db").toString(), "a@example.com"});
        });
        // captureLog keeps messages in publish order, so index 0 belongs to the bad-argument call
        // and index 1 to the terminal check.
        assertTrue(logged.get(0).startsWith("Usage:"));
        assertTrue(logged.get(1).startsWith("An interactive terminal is required"));
        // H2 keeps a file database as name.mv.db, so the absence of db.mv.db shows the tool
        // stopped before opening any database.
        assertFalse(Files.exists(dir.resolve("db.mv.db")));
    }

    @Test
    void createsAnH2AccountFromATerminalAndRefusesUnequalPasswords() throws Exception {
        Path database = dir.resolve("store/accounts");
        // The mismatch run uses a different email, so the check at the end can prove that no
        // account was written for it.
        String output = runInTerminal(database, "b@example.com", PASSWORD, "other password!", false);
        assertTrue(output.contains("Passwords do not match."), output);
        output = runInTerminal(database, "a@example.com", PASSWORD, PASSWORD, false);
        assertTrue(output.contains("Created account a@example.com"), output);
        // The same jdbc:h2:file URL the child received reopens its database here once the child
        // has exited.
        AccountService accounts = new AccountService("jdbc:h2:file:" + database);
        assertTrue(accounts.authenticate("a@example.com", PASSWORD.toCharArray()).isPresent());
        assertTrue(accounts.authenticate("b@example.com", PASSWORD.toCharArray()).isEmpty());
    }

    @Test
    void createsAMySqlAccountWhenADatabasePasswordIsSet() throws Exception {
        // The MariaDB server keeps its data between runs, so a time-based address avoids clashing
        // with an account created by an earlier run.
        String email = "m" + System.nanoTime() + "@example.com";
        String output = runInTerminal(dir.resolve("unused"), email, PASSWORD, PASSWORD, true);
        assertTrue(output.contains("Created account " + email), output);
        AccountService accounts = new AccountService(
                MariaDb.url(), MariaDb.setting("USER"), MariaDb.setting("PASSWORD"));
        assertTrue(accounts.authenticate(email, PASSWORD.toCharArray()).isPresent());
        // No H2 file appears at the path passed on the command line, which shows the tool used
        // MySQL once the password was set.
        assertFalse(Files.exists(dir.resolve("unused.mv.db")));
    }

    /** Runs the command under script(1), which gives it the pseudo-terminal System.console needs. */
    private static String runInTerminal(Path database, String email, String password,
            String confirmation, boolean mysql) throws Exception {
        // The child needs the application classes and both JDBC drivers; each location comes from
        // the code source of a class loaded in this JVM, so the child runs the same builds.
        String classPath = String.join(File.pathSeparator,
                Path.of(AccountProvisioningApplication.class.getProtectionDomain().getCodeSource()
                        .getLocation().toURI()).toString(),
                Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                        .toString(),
                Path.of(com.mysql.cj.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation()
                        .toURI()).toString());
        String command = String.join(" ", Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, AccountProvisioningApplication.class.getName(), "--create-account",
                database.toString(), email);
        // script's -q suppresses its own messages, -e passes the child's exit status through and
        // -c names the command, while the session record goes to /dev/null; stderr is merged so
        // one read captures all output.
        ProcessBuilder builder = new ProcessBuilder("script", "-qec", command, "/dev/null")
                .redirectErrorStream(true);
        // The MySQL run takes the SELNOTOR_DB_* settings .ci/test exports; the H2 run drops the password.
        if (!mysql) {
            builder.environment().remove("SELNOTOR_DB_PASSWORD");
        }
        Process process = builder.start();
        // The two lines answer the password prompt and then the confirmation prompt.
        process.getOutputStream().write((password + "\n" + confirmation + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
        // readAllBytes returns only when the child closes its output, so everything it printed is
        // captured.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 is expected even for the mismatch run; that failure shows only in the output
        // text.
        assertEquals(0, process.waitFor());
        return output;
    }

    /**
     * A temporary handler on the tool's named logger records the raw message strings, and removing
     * it in finally stops it from catching records of later tests even if the action throws.
     */
    private static List<String> captureLog(Runnable action) {
        Logger logger = Logger.getLogger(AccountProvisioningApplication.class.getName());
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { messages.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        logger.addHandler(handler);
        try {
            action.run();
        } finally {
            logger.removeHandler(handler);
        }
        return messages;
    }
}
