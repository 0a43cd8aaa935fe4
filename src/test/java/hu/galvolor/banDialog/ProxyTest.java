/*
 * Harness for the BanDialog tests. start writes the config, redirects System.out into a buffer and
 * starts StandInProxy on the temporary folder with a LiteBans database URL. Tests read what was
 * printed through output and assertPrinted. stop runs after each test, shuts the proxy down and
 * restores the console.
 */
package hu.galvolor.banDialog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.proxy.StandInProxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import litebans.api.Database;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts BanDialog in the stand-in proxy on an in-memory LiteBans database and reads what the
 * proxy and the plug-in print.
 */
abstract class ProxyTest {

    /**
     * Turns the update check and bStats off and prints dates as years only, so the expected text
     * in tests stays short.
     */
    static final String CONFIG = """
            update-check: false
            bstats:
              enabled: false
            date-format: yyyy
            dialog:
              title: Ban notice
              body:
                - "{player} was banned by {banned_by} for {reason} until {expiry}"
            """;

    private final PrintStream console = System.out;
    /**
     * This buffer is never cleared, so it keeps output from every start within a test.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @TempDir
    Path folder;
    StandInProxy proxy;

    /**
     * Starts the proxy, after stopping one that runs; a null config leaves config.yml as it is.
     */
    void start(String config, String liteBansUrl) throws Exception {
        // Stopping first means two proxies never run at once and System.out is restored before it
        // is redirected again.
        stop();
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        proxy = new StandInProxy(folder, liteBansUrl);
        proxy.start();
    }

    void start(String config) throws Exception {
        // An in-memory H2 database named litebans.
        start(config, "jdbc:h2:mem:litebans");
    }

    @AfterEach
    void stop() throws SQLException {
        if (proxy != null) {
            proxy.shutdown();
            // Setting proxy to null makes the AfterEach call harmless after a test has already
            // stopped the proxy.
            proxy = null;
        }
        System.setOut(console);
    }

    Path configFile() {
        return folder.resolve("plugins/bandialog/config.yml");
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    void assertPrinted(String text) {
        // The supplier builds the message only on failure, and the message includes the whole
        // output.
        assertTrue(output().contains(text), () -> "missing: " + text + "\n" + output());
    }

    /**
     * A ban by Admin for Griefing, issued on 2025-12-12.
     */
    static void ban(String uuid, String ip, long until) throws SQLException {
        // LiteBans' Database replaces {bans} with the bans table name.
        try (PreparedStatement statement = Database.get().prepareStatement(
                "INSERT INTO {bans} (uuid, ip, reason, banned_by_name, time, until) "
                        + "VALUES (?, ?, 'Griefing', 'Admin', 1765540800000, ?)")) {
            statement.setString(1, uuid);
            statement.setString(2, ip);
            statement.setLong(3, until);
            statement.executeUpdate();
        }
    }

    static String uuid(String name) {
        // This is the name-based UUID that offline-mode servers derive from OfflinePlayer: plus
        // the name, so ban rows match the players that join.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
