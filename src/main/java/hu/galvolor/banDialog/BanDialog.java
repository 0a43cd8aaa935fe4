/*
 * Plugin entry point for the Velocity proxy, declaring a dependency on the plugin with id litebans
 * and wiring the add-on together once the proxy finishes initializing. On that event it builds and
 * loads one BanDialogConfig and creates the LiteBans hook, then hands both to the event listener.
 * The console reload command gets the same config instance, so a reload reaches the listener
 * without re-registering anything. Update checking and bStats metrics start last, each only if the
 * freshly loaded config allows it.
 */
package hu.galvolor.banDialog;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import hu.galvolor.banDialog.command.BanDialogCommand;
import hu.galvolor.banDialog.config.BanDialogConfig;
import hu.galvolor.banDialog.hook.LiteBansHook;
import hu.galvolor.banDialog.listener.BanDialogListener;
import hu.galvolor.banDialog.update.UpdateChecker;

import java.nio.file.Path;

import org.bstats.velocity.Metrics;
import org.slf4j.Logger;

@Plugin(
        id = "bandialog",
        name = "BanDialog",
        version = "1.0.2",
        description = "An addon for LiteBans which displays a DialogAPI screen instead of a kick disconnect message",
        authors = "ExampleAuthor",
        dependencies = {
                @Dependency(id = "litebans")
        }
)
public class BanDialog {

    // Logged at startup and passed to the update checker; it is a separate literal from the
    // version in the @Plugin annotation.
    private static final String VERSION = "1.0.2";
    private static final int BSTATS_PLUGIN_ID = 34562;
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    private final Metrics.Factory metricsFactory;

    private BanDialogConfig config;
    private LiteBansHook liteBansHook;

    @Inject
    public BanDialog(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory, Metrics.Factory metricsFactory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.metricsFactory = metricsFactory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // The config is loaded before anything that reads it is registered. If this first load
        // fails, the object keeps serving its built-in default snapshot, whose dialog definition
        // is empty.
        config = new BanDialogConfig(dataDirectory, logger);
        config.load();
        liteBansHook = new LiteBansHook(logger);

        server.getEventManager().register(this, new BanDialogListener(this, server, config, liteBansHook, logger));
        CommandMeta commandMeta = server.getCommandManager()
                .metaBuilder("bandialog")
                .plugin(this)
                .build();
        server.getCommandManager().register(commandMeta, new BanDialogCommand(config, logger));

        // This check only feeds the startup log; the hook above is created regardless of its
        // result.
        boolean liteBansHooked = server.getPluginManager().getPlugin("litebans").isPresent();
        logger.info("BanDialog v{} started. LiteBans hook: {}.", VERSION, liteBansHooked ? "enabled" : "unavailable");

        if (config.isUpdateCheckEnabled()) {
            new UpdateChecker(logger, VERSION).check();
        }

        if (config.isBStatsEnabled()) {
            metricsFactory.make(this, BSTATS_PLUGIN_ID);
        }
    }

    public BanDialogConfig getConfig() {
        return config;
    }

    public LiteBansHook getLiteBansHook() {
        return liteBansHook;
    }

    public ProxyServer getServer() {
        return server;
    }
}
