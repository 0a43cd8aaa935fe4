/*
 * Drives BanDialog end to end through the harness in ProxyTest. Each test first calls start,
 * inserts bans with ban, then sends text commands (join, run, click, connect, leave) to the proxy
 * and searches the captured output. Because the output buffer keeps everything printed during a
 * test, later checks in a test look for text that earlier steps did not print.
 */
package hu.galvolor.banDialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.Test;

/**
 * One test a job, through BanDialog as the stand-in proxy loads it.
 */
class BanDialogJobsTest extends ProxyTest {

    @Test
    void startUpWritesTheConfigRegistersTheCommandAndReportsTheHook() throws Exception {
        // With a null config no file is written, so the plug-in must create config.yml itself, and
        // the assertion requires it to equal the bundled resource exactly.
        start(null);
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8), Files.readString(configFile()));
        }
        assertPrinted("BanDialog v1.0.2 started. LiteBans hook: enabled.");
        // With no arguments the command prints its usage.
        proxy.command("bandialog");
        assertPrinted("Usage: /bandialog reload");

        // Restarting with another LiteBans URL switches the reported hook state to unavailable.
        start(null, "");
        assertPrinted("BanDialog v1.0.2 started. LiteBans hook: unavailable.");
    }

    @Test
    void consoleReloadAppliesTheFileKeepsTheOldSettingsWhenBrokenAndRefusesPlayers() throws Exception {
        start(CONFIG);
        Files.writeString(configFile(), CONFIG + "disconnect-message: Reloaded\n");
        proxy.command("bandialog reload");
        assertPrinted("Configuration reloaded successfully.");
        // This YAML does not parse, so the reload fails, and the settings from the previous
        // successful reload must stay in place.
        Files.writeString(configFile(), "dialog: [broken");
        proxy.command("bandialog reload");
        assertPrinted("Configuration reload failed; see the console for details.");
        proxy.command("bandialog reload now");
        assertPrinted("Usage: /bandialog reload");

        proxy.command("join Alex");
        // A player running the reload is refused with a chat message, because only the console may
        // run it.
        proxy.command("run Alex bandialog reload");
        assertPrinted("Alex <- chat: This command can only be run from the console.");
        ban(uuid("Steve"), null, -1);
        proxy.command("join Steve");
        proxy.command("run Steve quit");
        // The disconnect text comes from the first reload, which shows that the failed reload did
        // not replace it.
        assertPrinted("Steve <- disconnect: Reloaded");
    }

    @Test
    void aBannedPlayerIsLetInAndHeldWhileOthersGoOnToAServer() throws Exception {
        start(CONFIG);
        ban(uuid("Steve"), null, -1);
        proxy.command("join Steve");
        assertPrinted("Steve logged in and is in the configuration phase");
        // A held player is never routed to a server, while an unbanned player still reaches lobby.
        assertFalse(output().contains("lobby"));
        proxy.command("join Alex");
        assertPrinted("Alex connected to lobby");

        ban(uuid("Notch"), null, -1);
        // Whitelist denies every login first. The banned Notch is still shown the notice, while
        // the unbanned Guest keeps the denial and sees no dialog.
        proxy.register(null, new Whitelist());
        proxy.command("join Notch");
        assertPrinted("Notch <- dialog");
        proxy.command("join Guest");
        assertPrinted("Guest <- disconnect: Not whitelisted");
        assertFalse(output().contains("Guest <- dialog"));
    }

    /**
     * Another plug-in that denies every login before BanDialog sees it.
     */
    public static class Whitelist {
        /**
         * FIRST makes this denial run before handlers registered with a later order.
         */
        @Subscribe(order = PostOrder.FIRST)
        public void onLogin(LoginEvent event) {
            event.setResult(ResultedEvent.ComponentResult.denied(Component.text("Not whitelisted")));
        }
    }

    @Test
    void theNoticeIsWrittenInTheConfigurationPhaseAndKeptAliveOrAnOldClientIsDisconnected() throws Exception {
        start(CONFIG);
        ban(uuid("Steve"), null, -1);
        proxy.command("join Steve");
        assertPrinted("Steve <- dialog (CONFIG) {");
        assertPrinted("text:\"Steve was banned by Admin for Griefing until \"");
        assertPrinted("text:\"Permanent\"");
        assertPrinted("Steve <- keep-alive");
        // The cast exposes isPeriodic and getDelay for the timers the plug-in scheduled.
        List<RunnableScheduledFuture<?>> tasks = proxy.scheduledTasks().stream()
                .<RunnableScheduledFuture<?>>map(task -> (RunnableScheduledFuture<?>) task).toList();
        // A held player has exactly two timers: a repeating one due within 10 seconds and a
        // one-shot one whose remaining delay truncates to 14 minutes, so it lies between 14 and 15
        // minutes.
        assertEquals(2, tasks.size());
        assertTrue(tasks.stream().anyMatch(task -> task.isPeriodic() && task.getDelay(TimeUnit.SECONDS) <= 10));
        assertTrue(tasks.stream().anyMatch(task -> !task.isPeriodic() && task.getDelay(TimeUnit.MINUTES) == 14));

        ban(uuid("Old"), null, -1);
        // 1.21.5 is the older of the two protocol versions, and such a client is disconnected with
        // the default message instead of receiving the notice.
        proxy.command("join Old 127.0.0.1 1.21.5");
        assertPrinted("Old <- disconnect: You disconnected from the ban notice screen.");
        assertFalse(output().contains("Old <- dialog"));
    }

    @Test
    void theDisconnectButtonDisconnectsAndOtherClicksGoToTheConnection() throws Exception {
        // The tags are not part of the printed reason, which reads Bye.
        start(CONFIG + "disconnect-message: <red>Bye</red>\n");
        ban(uuid("Steve"), null, -1);
        proxy.command("join Steve");
        // A click with any other id is passed on to the proxy and does not disconnect the player.
        proxy.command("click Steve example:other");
        assertPrinted("Steve: the proxy's own handler took the custom click");
        assertFalse(output().contains("Steve <- disconnect"));
        proxy.command("click Steve bandialog:disconnect");
        assertPrinted("Steve <- disconnect: Bye");
    }

    @Test
    void aHeldPlayerCanRunNoCommandReachNoServerAndLeavesWithQuit() throws Exception {
        start(CONFIG);
        ban(uuid("Steve"), null, -1);
        proxy.command("join Steve");
        proxy.command("run Steve spawn");
        assertPrinted("The command 'spawn' was denied.");
        // The connection is denied without disconnecting the player.
        proxy.command("connect Steve survival");
        assertPrinted("Steve: the connection to survival was denied");
        assertFalse(output().contains("Steve <- disconnect"));
        proxy.command("run Steve quit");
        assertPrinted("Steve <- disconnect: You disconnected from the ban notice screen.");
    }

    @Test
    void leavingAndShutdownReleaseHeldPlayersWithTheirTimers() throws Exception {
        start(CONFIG);
        ban(uuid("Steve"), null, -1);
        ban(uuid("Alex"), null, -1);
        proxy.command("join Steve");
        // Leaving cancels both timers of the held player.
        proxy.command("leave Steve");
        assertTrue(proxy.scheduledTasks().isEmpty());

        proxy.command("join Alex");
        assertFalse(proxy.scheduledTasks().isEmpty());
        // join waits until the shutdown handlers have finished, so the timer check cannot run too
        // early.
        proxy.fire(new ProxyShutdownEvent()).join();
        assertTrue(proxy.scheduledTasks().isEmpty());
    }

    @Test
    void bStatsStartsOnlyWhenEnabled() throws Exception {
        Path bStatsConfig = folder.resolve("plugins/bStats/config.txt");
        start(CONFIG);
        // bStats creates its config file only when it starts, so whether the file exists shows
        // whether it started.
        assertFalse(Files.exists(bStatsConfig));
        start(CONFIG.replace("enabled: false", "enabled: true"));
        assertTrue(Files.exists(bStatsConfig));
    }
}
