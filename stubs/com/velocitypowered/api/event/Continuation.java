// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.event;

/**
 * Lets the next handler of the event run.
 */
public interface Continuation {
    void resume();
}
