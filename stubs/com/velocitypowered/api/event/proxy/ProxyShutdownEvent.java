// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
