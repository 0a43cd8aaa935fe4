// Stand-in for a Velocity proxy internal that BanDialog reaches by reflection (not served by Maven Central).
package com.velocitypowered.proxy.connection.client;

import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.proxy.StandInProxy;
import com.velocitypowered.proxy.connection.MinecraftConnection;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * A client that has logged in to the proxy.
 */
public final class ConnectedPlayer implements Player {
    private final StandInProxy proxy;
    private final String username;
    private final UUID uniqueId;
    private final InetSocketAddress remoteAddress;
    private final ProtocolVersion protocolVersion;
    private final MinecraftConnection connection;

    public ConnectedPlayer(StandInProxy proxy, String username, UUID uniqueId, InetSocketAddress remoteAddress,
                           ProtocolVersion protocolVersion) {
        this.proxy = proxy;
        this.username = username;
        this.uniqueId = uniqueId;
        this.remoteAddress = remoteAddress;
        this.protocolVersion = protocolVersion;
        this.connection = new MinecraftConnection(username, proxy.eventLoop());
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public MinecraftConnection getConnection() {
        return connection;
    }

    public void sendKeepAlive() {
        connection.write("keep-alive");
    }

    @Override
    public void sendMessage(Component message) {
        connection.write("chat: " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void disconnect(Component reason) {
        // DisconnectEvent fires here at once and this call waits for it; Velocity fires it once
        // the connection has closed.
        connection.write("disconnect: " + PlainTextComponentSerializer.plainText().serialize(reason));
        proxy.disconnected(this);
    }
}
