// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.network.ProtocolVersion;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {

    String getUsername();

    UUID getUniqueId();

    InetSocketAddress getRemoteAddress();

    ProtocolVersion getProtocolVersion();

    void disconnect(Component reason);
}
