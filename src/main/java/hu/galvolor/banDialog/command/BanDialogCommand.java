/*
 * Console-only /bandialog command whose single subcommand, reload, re-reads config.yml through
 * BanDialogConfig.load and reports the outcome to both the log and the sender.
 */
package hu.galvolor.banDialog.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.ConsoleCommandSource;

import hu.galvolor.banDialog.config.BanDialogConfig;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

public final class BanDialogCommand implements SimpleCommand {

    private final BanDialogConfig config;
    private final Logger logger;

    public BanDialogCommand(BanDialogConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        // Players and any other non-console source are refused before the arguments are looked at.
        if (!(source instanceof ConsoleCommandSource)) {
            source.sendMessage(Component.text("This command can only be run from the console."));
            return;
        }

        String[] arguments = invocation.arguments();
        // Exactly one argument is accepted and matched case-insensitively, so "RELOAD" works but
        // "reload now" shows the usage text.
        if (arguments.length != 1 || !arguments[0].equalsIgnoreCase("reload")) {
            source.sendMessage(Component.text("Usage: /bandialog reload"));
            return;
        }

        // A false result means the candidate config was rejected and the previously active
        // snapshot is still in use.
        if (config.load()) {
            logger.info("Reloaded config.yml successfully.");
            source.sendMessage(Component.text("Configuration reloaded successfully."));
        } else {
            logger.error("config.yml reload failed; the active configuration was preserved.");
            source.sendMessage(Component.text("Configuration reload failed; see the console for details."));
        }
    }
}
