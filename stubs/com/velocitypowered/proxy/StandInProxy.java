// Stand-in for the Velocity proxy itself (not served by Maven Central): a console program that does
// the host's part for BanDialog and no more. It loads the plug-in that velocity-plugin.json on the
// class path names, fires its events, runs its commands and prints what each client receives.
package com.velocitypowered.proxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Continuation;
import com.velocitypowered.api.event.EventManager;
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
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;
import com.velocitypowered.proxy.connection.MinecraftSessionHandler;
import com.velocitypowered.proxy.connection.client.ConnectedPlayer;
import com.velocitypowered.proxy.protocol.StateRegistry;
import com.velocitypowered.proxy.protocol.packet.ServerboundCustomClickActionPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import litebans.api.Database;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer, EventManager, CommandManager, PluginManager, Scheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger("proxy");
    private static final RegisteredServer LOBBY = new Server("lobby");
    private static final String HELP = "Console lines: join <name> [ip] [version], click <name> <id>, "
            + "run <name> <command line>, connect <name> <server>, leave <name>, shutdown, or a command such as "
            + "bandialog reload";

    private final Path folder;
    private final String liteBansUrl;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, Loaded> plugins = new ConcurrentHashMap<>();
    private final Map<String, ConnectedPlayer> players = new ConcurrentHashMap<>();
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2, daemon("scheduler"));
    private final ExecutorService async = Executors.newCachedThreadPool(daemon("async"));
    /**
     * All connections share this single thread, whereas Velocity spreads connections over several
     * Netty event loop threads.
     */
    private final ThreadPoolExecutor eventLoop = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), daemon("event-loop"));
    private final ConsoleCommandSource console = new ConsoleCommandSource() {
        @Override
        public void sendMessage(Component message) {
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    /**
     * @param folder the proxy's working folder, which holds plugins/
     * @param liteBansUrl the JDBC URL of LiteBans' database; empty when LiteBans is not installed
     */
    public StandInProxy(Path folder, String liteBansUrl) {
        this.folder = folder;
        this.liteBansUrl = liteBansUrl;
        scheduler.setRemoveOnCancelPolicy(true);
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(""), System.getProperty("litebans.url", "jdbc:h2:./litebans"));
        proxy.start();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("shutdown"); line = in.readLine()) {
            try {
                if (!line.isBlank()) {
                    proxy.command(line);
                }
            } catch (RuntimeException e) {
                System.out.println(HELP);
            }
        }
        proxy.shutdown();
        System.exit(0);
    }

    /**
     * Starts LiteBans, then loads the plug-in through Guice and fires ProxyInitializeEvent.
     */
    public void start() throws Exception {
        if (!liteBansUrl.isEmpty()) {
            Database.start(liteBansUrl);
            plugins.put("litebans", new Loaded(Database.get(), () -> Optional.of("stand-in")));
        }
        JsonObject description;
        try (Reader reader = new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("velocity-plugin.json"), StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        Logger logger = LoggerFactory.getLogger(id);
        Path dataDirectory = folder.resolve("plugins").resolve(id);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(Class.forName(description.get("main").getAsString()));
        plugins.put(id, new Loaded(plugin, () -> Optional.of(description.get("version").getAsString())));
        register(plugin, plugin);
        fire(new ProxyInitializeEvent()).join();
    }

    public void shutdown() throws SQLException {
        fire(new ProxyShutdownEvent()).join();
        scheduler.shutdownNow();
        async.shutdownNow();
        eventLoop.shutdownNow();
        Database.stop();
    }

    /**
     * Runs one console line.
     */
    public void command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        ConnectedPlayer player = words.length > 1 ? players.get(words[1]) : null;
        if (player == null && List.of("click", "run", "connect", "leave").contains(words[0])) {
            System.out.println("No player " + (words.length > 1 ? words[1] : "") + " is connected.");
            return;
        }
        switch (words[0]) {
            case "join" -> {
                String[] more = words.length > 2 ? words[2].split("\\s+") : new String[0];
                join(words[1], more.length > 0 ? more[0] : "127.0.0.1", more.length > 1 ? more[1] : "1.21.6");
            }
            case "click" -> click(player, words[2]);
            case "run" -> execute(player, words[2]);
            case "connect" -> connect(player, new Server(words[2]));
            case "leave" -> {
                System.out.println(player.getUsername() + " left");
                disconnected(player);
            }
            default -> execute(console, line.trim());
        }
    }

    /**
     * A client logs in in offline mode and, once allowed, is in the configuration phase; then the
     * proxy picks its first server.
     */
    private void join(String name, String ip, String version) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The port is always 25565 here, whereas Velocity reports the client's real source address
        // and port.
        ConnectedPlayer player = new ConnectedPlayer(this, name, uuid, new InetSocketAddress(ip, 25565),
                ProtocolVersion.valueOf("MINECRAFT_" + version.replace('.', '_')));
        // Only LoginEvent is fired here, whereas Velocity's login also fires PreLoginEvent,
        // GameProfileRequestEvent, PermissionsSetupEvent and PostLoginEvent around it.
        ResultedEvent.ComponentResult result = fire(new LoginEvent(player)).join().getResult();
        if (!result.isAllowed()) {
            player.disconnect(result.getReasonComponent().orElseThrow());
            return;
        }
        players.put(name, player);
        player.getConnection().setActiveSessionHandler(StateRegistry.CONFIG, new MinecraftSessionHandler() {
            @Override
            public boolean handle(ServerboundCustomClickActionPacket packet) {
                System.out.println(name + ": the proxy's own handler took the custom click");
                return true;
            }
        });
        System.out.println(name + " logged in and is in the configuration phase");
        // The server the handlers choose is ignored and the player always goes to the lobby,
        // whereas Velocity connects to the initial server the event ends with.
        fire(new PlayerChooseInitialServerEvent(player)).thenRun(() -> connect(player, LOBBY));
    }

    private void connect(Player player, RegisteredServer server) {
        // Only whether the result is allowed is read, whereas Velocity connects to the server the
        // result names, which a handler may have changed.
        if (!fire(new ServerPreConnectEvent(player, server)).join().getResult().isAllowed()) {
            System.out.println(player.getUsername() + ": the connection to " + server + " was denied");
            return;
        }
        fire(new PlayerEnterConfigurationEvent(player)).join();
        fire(new PlayerConfigurationEvent(player)).join();
        System.out.println(player.getUsername() + " connected to " + server);
    }

    /**
     * The client clicks a custom action; the packet goes to the connection's active handler on its
     * event loop.
     */
    private void click(ConnectedPlayer player, String id) {
        byte[] bytes = id.getBytes(StandardCharsets.UTF_8);
        ByteBuf content = Unpooled.buffer();
        int length = bytes.length;
        while ((length & ~0x7F) != 0) {
            content.writeByte(length & 0x7F | 0x80);
            length >>>= 7;
        }
        content.writeByte(length);
        content.writeBytes(bytes);
        ServerboundCustomClickActionPacket packet = new ServerboundCustomClickActionPacket(content);
        CompletableFuture.runAsync(() -> player.getConnection().getActiveSessionHandler().handle(packet), eventLoop)
                .join();
    }

    private void execute(CommandSource source, String line) {
        if (!fire(new CommandExecuteEvent(source, line)).join().getResult().isAllowed()) {
            System.out.println("The command '" + line + "' was denied.");
            return;
        }
        String[] words = line.split("\\s+");
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // Velocity would first ask the command's hasPermission and also dispatch Brigadier and raw
        // commands; here any registered command is cast to SimpleCommand and run without that
        // check.
        if (command == null) {
            source.sendMessage(Component.text("Unknown command: " + words[0]));
        } else {
            ((SimpleCommand) command).execute(new Call(source, Arrays.copyOfRange(words, 1, words.length)));
        }
    }

    public void disconnected(ConnectedPlayer player) {
        players.remove(player.getUsername(), player);
        fire(new DisconnectEvent(player)).join();
    }

    public ThreadPoolExecutor eventLoop() {
        return eventLoop;
    }

    /**
     * The scheduled tasks that are neither done nor cancelled.
     */
    public Collection<Runnable> scheduledTasks() {
        return scheduler.getQueue();
    }

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            // Only the annotation's order is read, so each handler runs on the thread that fired
            // the event, whereas Velocity runs handlers marked async, its default, on its own
            // async executor.
            if (subscribe != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, subscribe.order()));
            }
        }
    }

    /**
     * Runs the event's handlers in order. A handler's EventTask runs (an async one off this
     * thread), and the next handler waits until the task resumes its continuation.
     */
    @Override
    public <E> CompletableFuture<E> fire(E event) {
        CompletableFuture<E> done = new CompletableFuture<>();
        proceed(handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::order))
                .iterator(), event, done);
        return done;
    }

    private <E> void proceed(Iterator<Handler> chain, E event, CompletableFuture<E> done) {
        while (chain.hasNext()) {
            Handler handler = chain.next();
            Object result;
            try {
                result = handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOGGER.error("Could not pass {} to {}", event.getClass().getSimpleName(), handler.method(), e);
                continue;
            }
            if (result instanceof EventTask task) {
                Continuation continuation = () -> proceed(chain, event, done);
                if (task.requiresAsync()) {
                    async.execute(() -> task.execute(continuation));
                } else {
                    task.execute(continuation);
                }
                return;
            }
        }
        done.complete(event);
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                // The owning plug-in is not recorded, whereas Velocity's CommandMeta keeps it and
                // returns it from getPlugin.
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> List.of(alias);
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(plugins.get(id));
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return plugins.values().stream().filter(loaded -> loaded.instance() == instance)
                .<PluginContainer>map(loaded -> loaded).findFirst();
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder() {
            private long delay;
            private long repeat;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delay = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeat = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                Future<?> future = repeat > 0
                        ? scheduler.scheduleAtFixedRate(task, delay, repeat, TimeUnit.MILLISECONDS)
                        : scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        // Only the lobby is listed, whereas Velocity lists every server in its configuration and
        // any registered at run time.
        return List.of(LOBBY);
    }

    @Override
    public ProxyConfig getConfiguration() {
        // Online mode is always off here, whereas Velocity reads it from its configuration, where
        // it is on by default.
        return () -> false;
    }

    @Override
    public ProxyVersion getVersion() {
        // A fixed name, vendor and version stand in place of those of the running Velocity build.
        return new ProxyVersion("Velocity stand-in", "BanDialog", "1.0");
    }

    private static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    private record Handler(Object listener, Method method, PostOrder order) {
    }

    private record Loaded(Object instance, PluginDescription description) implements PluginContainer {
        @Override
        public PluginDescription getDescription() {
            return description;
        }
    }

    private record Server(String name) implements RegisteredServer {
        @Override
        public String toString() {
            return name;
        }
    }

    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }
}
