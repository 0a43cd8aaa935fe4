// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.event.player.configuration;

import com.velocitypowered.api.proxy.Player;

public record PlayerEnterConfigurationEvent(Player player) {
}
