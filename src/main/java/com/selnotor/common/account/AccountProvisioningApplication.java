/*
 * Command-line entry point that creates one account. It checks the arguments, reads the password
 * twice from the console without echo, then chooses an H2 file or a MySQL database from
 * environment variables. It runs DatabaseMigrator before AccountService.create so the schema
 * exists when the account is inserted. Failures are logged rather than rethrown, and both password
 * arrays are zeroed in the finally block.
 */
package com.selnotor.common.account;

import java.io.Console;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.Logger;

public final class AccountProvisioningApplication {
  private static final Logger LOGGER =
      Logger.getLogger(AccountProvisioningApplication.class.getName());

  private AccountProvisioningApplication() {}

  public static void main(String[] args) {
    // Expects exactly three arguments: the flag, the database file path and the email.
    if (args.length != 3 || !"--create-account".equals(args[0])) {
      LOGGER.info(
          "Usage: AccountProvisioningApplication --create-account <accounts-db-file> <email>");
      return;
    }
    Console console = System.console();
    // System.console() returns null when there is no interactive terminal, such as when input or
    // output is redirected.
    if (console == null) {
      LOGGER.severe(
          "An interactive terminal is required so the password is not echoed or placed in process arguments.");
      return;
    }
    // readPassword returns null at end of input, which the check below reports as a mismatch.
    char[] password = console.readPassword(
        "New account password (12-1024 characters): ");
    char[] confirmation = console.readPassword("Confirm password: ");
    try {
      if (password == null || confirmation == null ||
          !Arrays.equals(password, confirmation)) {
        LOGGER.severe("Passwords do not match.");
        return;
      }
      // A database password in the environment selects MySQL; otherwise a local H2 file is used
      String databasePassword = System.getenv("SELNOTOR_DB_PASSWORD");
      String databaseUser = null;
      String jdbcUrl;
      if (databasePassword == null || databasePassword.isBlank()) {
        // The path is made absolute and normalized, and its parent directories are created so H2
        // can create the file there.
        Path database = Path.of(args[1]).toAbsolutePath().normalize();
        if (database.getParent() != null) {
          Files.createDirectories(database.getParent());
        }
        // Backslashes become forward slashes for the JDBC URL, and DB_CLOSE_ON_EXIT=FALSE stops H2
        // from closing the database in its own shutdown hook.
        jdbcUrl = "jdbc:h2:file:" +
            database.toString().replace('\\', '/') + ";DB_CLOSE_ON_EXIT=FALSE";
      } else {
        String host = System.getenv().getOrDefault("SELNOTOR_DB_HOST",
            "127.0.0.1");
        String port = System.getenv().getOrDefault("SELNOTOR_DB_PORT", "3306");
        String name = System.getenv().getOrDefault("SELNOTOR_DB_NAME",
            "32bitz_selnotor");
        databaseUser = System.getenv().getOrDefault("SELNOTOR_DB_USER", "root");
        // Restricts the characters allowed so environment values cannot add parameters or path
        // segments to the JDBC URL.
        if (!host.matches("[A-Za-z0-9.:-]{1,255}") ||
            !port.matches("[0-9]{1,5}") ||
            !name.matches("[A-Za-z0-9_]{1,64}")) {
          throw new IllegalArgumentException(
              "MySQL account database settings are invalid");
        }
        jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + name +
            "?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC";
      }
      // Migration must finish before creation so the account tables exist.
      new DatabaseMigrator(jdbcUrl, databaseUser, databasePassword).migrate();
      Account account = new AccountService(jdbcUrl, databaseUser,
          databasePassword).create(args[2], password);
      LOGGER.info(
          () -> "Created account " + account.email() + " (" + account.id() + ")");
    } catch (Exception failure) {
      // Only the exception message is logged, not the stack trace.
      LOGGER.severe("Account could not be created: " + failure.getMessage());
    } finally {
      // Null checks are needed because readPassword can return null.
      if (password != null) Arrays.fill(password, '\0');
      if (confirmation != null) Arrays.fill(confirmation, '\0');
    }
  }
}
