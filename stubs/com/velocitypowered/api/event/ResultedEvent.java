// Stand-in for Velocity's API (not served by Maven Central): only what BanDialog and bStats call.
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent<R extends ResultedEvent.Result> {

    R getResult();

    void setResult(R result);

    interface Result {
        boolean isAllowed();
    }

    /**
     * Allowed, or denied with a reason shown to the player.
     */
    final class ComponentResult implements Result {
        private static final ComponentResult ALLOWED = new ComponentResult(null);
        private final Component reason;

        private ComponentResult(Component reason) {
            this.reason = reason;
        }

        public static ComponentResult allowed() {
            return ALLOWED;
        }

        /**
         * denied(null) gives an allowed result here; Velocity rejects a null reason.
         */
        public static ComponentResult denied(Component reason) {
            return new ComponentResult(reason);
        }

        @Override
        public boolean isAllowed() {
            return reason == null;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }
    }
}
