/*
 * Holds players whose login matches an active ban in a ban-notice session instead of rejecting
 * them outright. The asynchronous login handler runs the ban lookup and records a BannedSession
 * per UUID. Later proxy events use that map to show the dialog, block server connections and
 * commands, and send keep-alives. Every way a session ends (timeout, quit command, dialog
 * response, disconnect, shutdown) first removes that exact session from the map, and only the
 * caller that wins the removal runs cleanup. Check-then-update steps on the map take sessionsLock;
 * single reads rely on the concurrent map alone.
 */
package hu.galvolor.banDialog.listener;

import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.player.configuration.PlayerConfigurationEvent;
import com.velocitypowered.api.event.player.configuration.PlayerEnterConfigurationEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import hu.galvolor.banDialog.config.BanDialogConfig;
import hu.galvolor.banDialog.data.BanDetails;
import hu.galvolor.banDialog.data.BannedSession;
import hu.galvolor.banDialog.dialog.BanDialogScreen;
import hu.galvolor.banDialog.dialog.DialogResponseInterceptor;
import hu.galvolor.banDialog.hook.BanLookupResult;
import hu.galvolor.banDialog.hook.LiteBansHook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;

/**
 * Listener handling player joins to inject dialogs and keep-alive logic.
 */
public class BanDialogListener {

    /**
     * Passed to the scheduler as the owner of the timeout and keep-alive tasks.
     */
    private final Object plugin;
    private final ProxyServer server;
    private final BanDialogConfig config;
    private final LiteBansHook liteBansHook;
    private final Logger logger;

    private final Map<UUID, BannedSession> bannedSessions = new ConcurrentHashMap<>();
    /**
     * Makes the capacity check and the insertion one step, and makes removal and snapshot steps
     * see a consistent map.
     */
    private final Object sessionsLock = new Object();

    /**
     * Becomes false for good after the first reflective keep-alive failure; it stops all further
     * keep-alive calls and scheduling.
     */
    private final AtomicBoolean keepAliveAvailable = new AtomicBoolean(true);
    private volatile Class<?> keepAlivePlayerClass;
    private volatile Method keepAliveMethod;

    public BanDialogListener(Object plugin, ProxyServer server, BanDialogConfig config,
                             LiteBansHook liteBansHook, Logger logger) {
        this.plugin = plugin;
        this.server = server;
        this.config = config;
        this.liteBansHook = liteBansHook;
        this.logger = logger;
    }

    @Subscribe(order = PostOrder.LAST)
    public EventTask onLogin(LoginEvent event) {
        // The lookup can block on the database, so it runs as an async event task rather than on
        // the event thread.
        return EventTask.async(() -> handleLogin(event));
    }

    private void handleLogin(LoginEvent event) {
        Player player = event.getPlayer();
        String ip = getPlayerIp(player);
        // Runs last so an earlier denial (from LiteBans or another plugin) is visible here; it is
        // overridden below and turned into a held session only when the lookup finds the ban.
        boolean deniedEarlier = !event.getResult().isAllowed();
        BanLookupResult lookup = liteBansHook.fetchBanDetails(player.getUniqueId(), player.getUsername(), ip);
        BanDetails details = lookup.details();

        // A found ban overrides any earlier denial with allowed, so the player reaches the dialog
        // stage. An existing entry for the same UUID is replaced without counting against the cap:
        // with a cap of 100 and 100 held sessions, a new UUID is denied while a returning UUID is
        // let through.
        if (lookup.status() == BanLookupResult.Status.BANNED) {
            BannedSession session = new BannedSession(details, player);
            BannedSession previous;
            synchronized (sessionsLock) {
                previous = bannedSessions.get(player.getUniqueId());
                if (previous == null && bannedSessions.size() >= config.getMaxHeldSessions()) {
                    event.setResult(ResultedEvent.ComponentResult.denied(
                            Component.text("The ban notice service is at capacity. Please try again later.")
                    ));
                    return;
                }
                bannedSessions.put(player.getUniqueId(), session);
            }
            if (previous != null) {
                // Cleanup of the replaced session runs outside the lock.
                previous.cleanup();
            }

            // OVERLOADED or FAILED lookups deny the login only if nothing denied it earlier, so an
            // existing denial message is kept. NOT_BANNED and UNAVAILABLE leave the result
            // unchanged.
            event.setResult(ResultedEvent.ComponentResult.allowed());
        } else if (!deniedEarlier && (lookup.status() == BanLookupResult.Status.OVERLOADED
                || lookup.status() == BanLookupResult.Status.FAILED)) {
            event.setResult(ResultedEvent.ComponentResult.denied(
                    Component.text("The ban verification service is temporarily unavailable. Please try again later.")
            ));
        }
    }

    @Subscribe(order = PostOrder.FIRST)
    public EventTask onChooseInitialServer(PlayerChooseInitialServerEvent event) {
        Player player = event.getPlayer();
        BannedSession session = bannedSessions.get(player.getUniqueId());

        // Returning null lets the event finish normally for players who are not held.
        if (session == null || !session.belongsTo(player)) {
            return null;
        }

        if (!showDialog(player, session)) {
            return EventTask.withContinuation(continuation -> disconnectBannedPlayer(player, session));
        }

        // Disconnects after fifteen minutes, but only if this same session is still the one in the
        // map; a session replaced by a relogin leaves the newer one alone.
        ScheduledTask timeoutTask = server.getScheduler().buildTask(plugin, () -> {
            BannedSession active = bannedSessions.get(player.getUniqueId());
            if (active == session) {
                disconnectBannedPlayer(player, session);
            }
        }).delay(15, TimeUnit.MINUTES).schedule();
        session.setTimeoutTask(timeoutTask);

        // Sent once straight away, then every ten seconds while this session remains current and
        // keep-alives are still enabled.
        sendKeepAlive(player);

        if (keepAliveAvailable.get()) {
            ScheduledTask keepAliveTask = server.getScheduler().buildTask(plugin, () -> {
                if (bannedSessions.get(player.getUniqueId()) == session) {
                    sendKeepAlive(player);
                }
            }).repeat(10, TimeUnit.SECONDS).schedule();
            session.setKeepAliveTask(keepAliveTask);
        }

        // The continuation is handed to the session instead of being resumed here, so the event
        // stays pending while the dialog is open.
        return EventTask.withContinuation(continuation -> session.setContinuation(continuation));
    }

    @Subscribe
    public void onPlayerEnterConfiguration(PlayerEnterConfigurationEvent event) {
        Player player = event.player();
        BannedSession session = bannedSessions.get(player.getUniqueId());

        if (session != null && session.belongsTo(player)) {
            showDialog(player, session);
        }
    }

    @Subscribe
    public void onPlayerConfiguration(PlayerConfigurationEvent event) {
        Player player = event.player();
        BannedSession session = bannedSessions.get(player.getUniqueId());

        if (session != null && session.belongsTo(player)) {
            showDialog(player, session);
        }
    }

    /**
     * Builds and shows the screen only when markDialogShown returns true; otherwise it returns
     * isDialogShown. A false result, which includes a failed interceptor install when disconnect
     * responses are configured, tells onChooseInitialServer to disconnect the player.
     */
    private boolean showDialog(Player player, BannedSession session) {
        if (session.markDialogShown()) {
            BanDialogScreen screen = new BanDialogScreen(config, session.getDetails(), player, logger);
            boolean displayed = screen.show();
            if (displayed && config.usesDisconnectResponse()) {
                displayed = DialogResponseInterceptor.install(
                        player,
                        () -> disconnectBannedPlayer(player, session),
                        logger
                );
            }
            return displayed;
        }

        return session.isDialogShown();
    }

    @Subscribe(order = PostOrder.FIRST)
    public void onServerPreConnect(ServerPreConnectEvent event) {
        Player player = event.getPlayer();
        BannedSession session = bannedSessions.get(player.getUniqueId());

        if (session != null && session.belongsTo(player)) {
            // Held players are denied every backend connection.
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
        }
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        if (!(event.getCommandSource() instanceof Player player)) {
            return;
        }

        BannedSession session = bannedSessions.get(player.getUniqueId());

        if (session == null || !session.belongsTo(player)) {
            return;
        }

        // Every command from a held player is denied. After trimming, disconnect, exit or quit in
        // any letter case ends the session; for example "  QUIT " disconnects.
        event.setResult(CommandExecuteEvent.CommandResult.denied());

        String command = event.getCommand().trim();
        if (command.equalsIgnoreCase("disconnect")
                || command.equalsIgnoreCase("exit")
                || command.equalsIgnoreCase("quit")) {
            disconnectBannedPlayer(player, session);
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        BannedSession sessionToCleanup = null;
        synchronized (sessionsLock) {
            BannedSession session = bannedSessions.get(player.getUniqueId());
            // The two-argument remove deletes only this exact session, so a newer session stored
            // under the same UUID survives this disconnect.
            if (session != null
                    && session.belongsTo(player)
                    && bannedSessions.remove(player.getUniqueId(), session)) {
                sessionToCleanup = session;
            }
        }
        if (sessionToCleanup != null) {
            sessionToCleanup.cleanup();
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        BannedSession[] sessions;
        synchronized (sessionsLock) {
            // Snapshots and clears under the lock, then cleans up outside it.
            sessions = bannedSessions.values().toArray(BannedSession[]::new);
            bannedSessions.clear();
        }
        for (BannedSession session : sessions) {
            session.cleanup();
        }
    }

    /**
     * The conditional remove ensures that when the timeout, a quit command and a dialog response
     * race, only the first one cleans up and sends the disconnect message, which is parsed as
     * MiniMessage.
     */
    private void disconnectBannedPlayer(Player player, BannedSession session) {
        synchronized (sessionsLock) {
            if (!bannedSessions.remove(player.getUniqueId(), session)) {
                return;
            }
        }
        session.cleanup();
        player.disconnect(MiniMessage.miniMessage().deserialize(config.getDisconnectMessage()));
    }

    /**
     * Calls a public no-argument sendKeepAlive method on the player's runtime class through
     * reflection. The method is cached with its class and looked up again only when the class
     * changes.
     */
    private void sendKeepAlive(Player player) {
        if (!keepAliveAvailable.get()) {
            return;
        }
        try {
            Class<?> playerClass = player.getClass();
            Method method = keepAliveMethod;
            if (method == null || keepAlivePlayerClass != playerClass) {
                method = playerClass.getMethod("sendKeepAlive");
                keepAlivePlayerClass = playerClass;
                keepAliveMethod = method;
            }
            method.invoke(player);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            disableKeepAlives(e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception so the log shows what the invoked method itself threw.
            disableKeepAlives(e.getCause());
        }
    }

    private void disableKeepAlives(Throwable cause) {
        // The compareAndSet makes only the first failure log and cancel the keep-alive task of
        // each held session.
        if (keepAliveAvailable.compareAndSet(true, false)) {
            logger.error("Configuration keep-alives were disabled because Velocity rejected the internal API.", cause);
            for (BannedSession session : bannedSessions.values()) {
                session.cancelKeepAliveTask();
            }
        }
    }

    /**
     * Returns an empty string when no resolved address is available, and fetchBanDetails receives
     * that value as the IP.
     */
    private String getPlayerIp(Player player) {
        InetSocketAddress address = player.getRemoteAddress();
        if (address != null && address.getAddress() != null) {
            return address.getAddress().getHostAddress();
        }
        return "";
    }
}
