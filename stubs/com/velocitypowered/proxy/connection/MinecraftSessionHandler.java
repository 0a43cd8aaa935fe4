// Stand-in for a Velocity proxy internal that BanDialog reaches by reflection (not served by Maven Central).
package com.velocitypowered.proxy.connection;

import com.velocitypowered.proxy.protocol.packet.ServerboundCustomClickActionPacket;

/**
 * Handles the packets a connection receives; true when the packet was dealt with.
 */
public interface MinecraftSessionHandler {
    default boolean handle(ServerboundCustomClickActionPacket packet) {
        return false;
    }
}
