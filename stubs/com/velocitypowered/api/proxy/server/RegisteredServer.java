// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.proxy.server;

/**
 * A backend server the proxy can send players to.
 */
public interface RegisteredServer {
}
