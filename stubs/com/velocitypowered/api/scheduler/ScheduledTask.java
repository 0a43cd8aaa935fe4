// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    void cancel();
}
