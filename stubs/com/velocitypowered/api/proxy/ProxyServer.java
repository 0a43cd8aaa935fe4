// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;

/**
 * Velocity's ProxyServer has many more methods, getPlayer among them; this stub declares eight.
 */
public interface ProxyServer {

    EventManager getEventManager();

    CommandManager getCommandManager();

    PluginManager getPluginManager();

    Scheduler getScheduler();

    int getPlayerCount();

    Collection<RegisteredServer> getAllServers();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();
}
