// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.network;

/**
 * Client versions, oldest first.
 */
public enum ProtocolVersion {
    /**
     * Only two constants, unlike Velocity's, which lists every supported version.
     */
    MINECRAFT_1_21_5,
    MINECRAFT_1_21_6
}
