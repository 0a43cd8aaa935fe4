// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.command;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
