/*
 * Shows a configured dialog to one banned player, with its text filled in from the ban record, and
 * can disconnect that player with a configured MiniMessage message. show builds a placeholder map
 * and passes it, together with the dialog definition, to ConfigurationDialogSender, and returns
 * that sender's boolean result unchanged.
 */
package hu.galvolor.banDialog.dialog;

import com.velocitypowered.api.proxy.Player;

import hu.galvolor.banDialog.config.BanDialogConfig;
import hu.galvolor.banDialog.data.BanDetails;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;

public class BanDialogScreen {

    private final BanDialogConfig config;
    private final BanDetails banDetails;
    private final Player player;
    private final Logger logger;

    public BanDialogScreen(BanDialogConfig config, BanDetails banDetails, Player player, Logger logger) {
        this.config = config;
        this.banDetails = banDetails;
        this.player = player;
        this.logger = logger;
    }

    public boolean show() {
        return ConfigurationDialogSender.show(player, config.getDialogDefinition(), createPlaceholders(), logger);
    }

    public void disconnectPlayer() {
        Component kickReason = MiniMessage.miniMessage().deserialize(config.getDisconnectMessage());
        player.disconnect(kickReason);
    }

    /**
     * Keys are literal tokens, braces included. The sender replaces them in this insertion order,
     * so a value containing a later token is replaced again: a banned_by name containing
     * "{reason}" would have the reason text substituted into it.
     */
    private Map<String, String> createPlaceholders() {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("{player}", player.getUsername());
        placeholders.put("{uuid}", player.getUniqueId().toString());

        // Without a ban record, player and uuid still come from the live connection and the
        // remaining tokens fall back to fixed defaults.
        if (banDetails == null) {
            placeholders.put("{banned_by}", "Unknown");
            placeholders.put("{reason}", "Banned");
            placeholders.put("{date}", "Unknown");
            placeholders.put("{expiry}", "Unknown");
            placeholders.put("{ban_id}", "0");
            return placeholders;
        }

        placeholders.put("{banned_by}", banDetails.bannedByName());
        placeholders.put("{reason}", banDetails.reason());
        placeholders.put("{date}", banDetails.formatIssuedDate(config.getDateTimeFormatter()));
        placeholders.put("{expiry}", banDetails.formatExpiryDate(config.getDateTimeFormatter(), config.getPermanentText()));
        placeholders.put("{ban_id}", String.valueOf(banDetails.id()));
        return placeholders;
    }
}
