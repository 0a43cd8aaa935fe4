// Stand-in for a Velocity proxy internal that BanDialog reaches by reflection (not served by Maven Central).
package com.velocitypowered.proxy.connection;

import com.velocitypowered.proxy.protocol.StateRegistry;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * A client's connection: its state, the handler of what it receives, and what is written to it,
 * which is printed on the console.
 */
public final class MinecraftConnection {
    private final String remote;
    private final Channel channel;
    private volatile StateRegistry state = StateRegistry.LOGIN;
    private volatile MinecraftSessionHandler activeSessionHandler;

    public MinecraftConnection(String remote, ThreadPoolExecutor eventLoop) {
        this.remote = remote;
        this.channel = new Channel(eventLoop);
    }

    public StateRegistry getState() {
        return state;
    }

    public MinecraftSessionHandler getActiveSessionHandler() {
        return activeSessionHandler;
    }

    public void setActiveSessionHandler(StateRegistry state, MinecraftSessionHandler handler) {
        this.state = state;
        this.activeSessionHandler = handler;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Prints the packet; Velocity's write sends it through the Netty channel.
     */
    public void write(Object packet) {
        System.out.println(remote + " <- " + packet);
    }

    /**
     * Packets of every connection are handled on one event loop thread.
     */
    public record Channel(ThreadPoolExecutor eventLoop) {
    }
}
