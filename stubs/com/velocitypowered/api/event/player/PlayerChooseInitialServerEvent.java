// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class PlayerChooseInitialServerEvent {
    private final Player player;

    public PlayerChooseInitialServerEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
