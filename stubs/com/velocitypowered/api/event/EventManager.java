// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

public interface EventManager {

    void register(Object plugin, Object listener);

    <E> CompletableFuture<E> fire(E event);
}
