/*
 * Wraps a player's active configuration-phase session handler in a dynamic proxy. A custom click
 * packet with the identifier bandialog:disconnect then runs a callback instead of reaching
 * Velocity's handler, and every other call, including other custom click packets, is forwarded to
 * the wrapped handler. install resolves the internal classes through reflection, builds the proxy
 * around the current handler, and swaps it in on the connection's event loop. Reflective handles
 * are cached per class loader, and errors are logged through a rate limiter.
 */
package hu.galvolor.banDialog.dialog;

import com.velocitypowered.api.proxy.Player;

import hu.galvolor.banDialog.util.LogRateLimiter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public final class DialogResponseInterceptor {

    private static final String STATE_REGISTRY_CLASS = "com.velocitypowered.proxy.protocol.StateRegistry";
    private static final String SESSION_HANDLER_CLASS = "com.velocitypowered.proxy.connection.MinecraftSessionHandler";
    private static final String CUSTOM_CLICK_PACKET_CLASS =
            "com.velocitypowered.proxy.protocol.packet.ServerboundCustomClickActionPacket";
    private static final String BYTE_BUF_CLASS = "io.netty.buffer.ByteBuf";
    private static final LogRateLimiter ERROR_LOG_LIMITER = new LogRateLimiter(TimeUnit.SECONDS.toMillis(30));
    private static volatile ResponseApi responseApi;

    private DialogResponseInterceptor() {
    }

    /**
     * A true result means only that the swap was queued. A failure inside the event-loop task is
     * logged but not reported to the caller.
     */
    public static boolean install(Player player, Runnable onResponse, Logger logger) {
        try {
            ClassLoader classLoader = player.getClass().getClassLoader();
            Object connection = player.getClass().getMethod("getConnection").invoke(player);
            ResponseApi api = resolveResponseApi(classLoader);
            // The proxy forwards to the handler captured here; it does not see a handler set on
            // the connection later.
            Object activeHandler = connection.getClass().getMethod("getActiveSessionHandler").invoke(connection);

            if (activeHandler == null) {
                logger.error("No active configuration session handler is available for {}.", player.getUsername());
                return false;
            }

            // Intercepts custom click packets and forwards everything else to the original handler.
            InvocationHandler handler = (proxy, method, arguments) -> {
                // Only a one-argument handle call carrying a custom click packet is examined. For
                // the disconnect identifier, the callback runs and the original handler is not
                // called.
                if (method.getName().equals("handle")
                        && arguments != null
                        && arguments.length == 1
                        && api.customClickPacketClass().isInstance(arguments[0])) {
                    try {
                        if (isDisconnectResponse(arguments[0], api.byteBufClass())) {
                            onResponse.run();
                            return true;
                        }
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        logError(logger, "Could not read a dialog response.", e);
                        // If the packet cannot be read, it is neither forwarded nor acted on, and
                        // handle returns false.
                        return false;
                    }
                }
                // Calls to toString, equals and hashCode on the proxy also reach the wrapped
                // handler.
                return invoke(activeHandler, method, arguments);
            };

            // Built with the player's class loader, so the proxy can implement the internal
            // session handler interface that loader sees.
            Object interceptingHandler = Proxy.newProxyInstance(
                    classLoader,
                    new Class<?>[]{api.sessionHandlerClass()},
                    handler
            );

            Method setActiveSessionHandler = connection.getClass().getMethod(
                    "setActiveSessionHandler",
                    api.stateRegistryClass(),
                    api.sessionHandlerClass()
            );
            Object channel = connection.getClass().getMethod("getChannel").invoke(connection);
            Object eventLoop = channel.getClass().getMethod("eventLoop").invoke(channel);
            Method execute = eventLoop.getClass().getMethod("execute", Runnable.class);

            // Queues the swap on the channel's event loop, the thread that processes this
            // connection's packets, instead of running it on the caller's thread.
            execute.invoke(eventLoop, (Runnable) () -> {
                try {
                    setActiveSessionHandler.invoke(connection, api.configurationState(), interceptingHandler);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    logError(logger, "Could not install dialog response handling.", e);
                }
            });
            return true;
        } catch (ClassNotFoundException e) {
            logError(logger, "This Velocity build does not support dialog response interception.", e);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException e) {
            logError(logger, "The Velocity dialog response API is incompatible with BanDialog.", e);
        } catch (InvocationTargetException e) {
            logError(logger, "Could not install dialog response handling.", e.getCause());
        } catch (RuntimeException e) {
            logError(logger, "Failed to install dialog response handling.", e);
        }
        return false;
    }

    private static ResponseApi resolveResponseApi(ClassLoader classLoader)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {

        ResponseApi cached = responseApi;
        // Uses the same double-checked caching as the dialog sender: the volatile field is read
        // without a lock, then read again under the class lock before resolving.
        if (cached != null && cached.classLoader() == classLoader) {
            return cached;
        }

        synchronized (DialogResponseInterceptor.class) {
            cached = responseApi;
            if (cached != null && cached.classLoader() == classLoader) {
                return cached;
            }

            Class<?> stateRegistryClass = Class.forName(STATE_REGISTRY_CLASS, true, classLoader);
            cached = new ResponseApi(
                    classLoader,
                    stateRegistryClass,
                    Class.forName(SESSION_HANDLER_CLASS, true, classLoader),
                    Class.forName(CUSTOM_CLICK_PACKET_CLASS, true, classLoader),
                    Class.forName(BYTE_BUF_CLASS, true, classLoader),
                    stateRegistryClass.getField("CONFIG").get(null)
            );
            responseApi = cached;
            return cached;
        }
    }

    private static boolean isDisconnectResponse(Object packet, Class<?> byteBufClass)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        // Reads from a duplicate, which has its own reader index, so a forwarded packet's buffer
        // is still at its original position for the wrapped handler.
        Object buffer = packet.getClass().getMethod("content").invoke(packet);
        Object duplicate = byteBufClass.getMethod("duplicate").invoke(buffer);
        int length = readVarInt(duplicate, byteBufClass);
        // The content begins with a VarInt length followed by that many UTF-8 bytes. A malformed
        // VarInt, or a length above 256, rejects the packet before the byte array is allocated.
        if (length < 0 || length > 256) {
            return false;
        }

        byte[] identifierBytes = new byte[length];
        byteBufClass.getMethod("readBytes", byte[].class).invoke(duplicate, (Object) identifierBytes);
        // Only an exact match counts; any other identifier goes to the original handler.
        return "bandialog:disconnect".equals(new String(identifierBytes, StandardCharsets.UTF_8));
    }

    // Reads a VarInt of at most five bytes; returns -1 if it is longer.
    private static int readVarInt(Object buffer, Class<?> byteBufClass)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        int result = 0;
        for (int position = 0; position < 5; position++) {
            // Masking with 0xff turns the signed byte into 0 to 255. Example: bytes 0x96 0x01 give
            // 22 | 1<<7 = 150. If the fifth byte still has its high bit set, the result is -1.
            int currentByte = ((Number) byteBufClass.getMethod("readByte").invoke(buffer)).byteValue() & 0xff;
            result |= (currentByte & 0x7f) << position * 7;
            if ((currentByte & 0x80) == 0) {
                return result;
            }
        }
        return -1;
    }

    /**
     * Rethrows the handler's own exception instead of the InvocationTargetException wrapper.
     */
    private static Object invoke(Object target, Method method, Object[] arguments) throws Throwable {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static void logError(Logger logger, String message, Throwable error) {
        if (ERROR_LOG_LIMITER.shouldLog()) {
            logger.error(message, error);
        }
    }

    /**
     * Holds the class handles and the CONFIG state for one class loader, replaced as a whole by a
     * single volatile write.
     */
    private record ResponseApi(
            ClassLoader classLoader,
            Class<?> stateRegistryClass,
            Class<?> sessionHandlerClass,
            Class<?> customClickPacketClass,
            Class<?> byteBufClass,
            Object configurationState
    ) {
    }
}
