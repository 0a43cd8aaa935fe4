// Stand-in for a Velocity proxy internal that BanDialog reaches by reflection (not served by Maven Central).
package com.velocitypowered.proxy.protocol;

/**
 * The protocol state a connection is in.
 */
public enum StateRegistry {
    /**
     * Velocity also has HANDSHAKE, STATUS and PLAY.
     */
    LOGIN,
    CONFIG
}
