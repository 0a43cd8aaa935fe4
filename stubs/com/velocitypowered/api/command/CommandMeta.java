// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {

    Collection<String> getAliases();

    interface Builder {
        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
