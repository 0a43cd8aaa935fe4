// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.event;

import java.util.function.Consumer;

/**
 * Work a handler returns; the event's next handler waits until the task resumes its continuation.
 */
public abstract class EventTask {

    public abstract boolean requiresAsync();

    public abstract void execute(Continuation continuation);

    public static EventTask async(Runnable task) {
        return of(true, continuation -> {
            try {
                task.run();
            } finally {
                continuation.resume();
            }
        });
    }

    public static EventTask withContinuation(Consumer<Continuation> task) {
        return of(false, task);
    }

    private static EventTask of(boolean async, Consumer<Continuation> task) {
        return new EventTask() {
            @Override
            public boolean requiresAsync() {
                return async;
            }

            @Override
            public void execute(Continuation continuation) {
                task.accept(continuation);
            }
        };
    }
}
