// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public final class ServerPreConnectEvent implements ResultedEvent<ServerPreConnectEvent.ServerResult> {
    private final Player player;
    private ServerResult result;

    public ServerPreConnectEvent(Player player, RegisteredServer originalServer) {
        this.player = player;
        this.result = new ServerResult(originalServer);
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public ServerResult getResult() {
        return result;
    }

    @Override
    public void setResult(ServerResult result) {
        this.result = result;
    }

    /**
     * The server to connect to, or none when the connection is denied.
     */
    public record ServerResult(RegisteredServer server) implements ResultedEvent.Result {
        /**
         * The denied result holds a null server; Velocity's getServer() returns an Optional
         * instead.
         */
        public static ServerResult denied() {
            return new ServerResult(null);
        }

        @Override
        public boolean isAllowed() {
            return server != null;
        }
    }
}
