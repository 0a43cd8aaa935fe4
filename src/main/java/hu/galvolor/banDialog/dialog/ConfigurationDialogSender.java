/*
 * Sends a dialog to a player in the Configuration phase by reaching Velocity's internal protocol
 * classes through reflection. show checks the connection state and the client protocol version,
 * converts the dialog definition to an SNBT string, parses it into an NBT compound with
 * adventure's TagStringIO, stores that in a new DialogShowPacket, and writes the packet on the
 * player's connection. Reflective handles are cached per class loader in a DialogApi record.
 * Failures are logged through rate limiters and reported as false.
 */
package hu.galvolor.banDialog.dialog;

import com.velocitypowered.api.proxy.Player;

import hu.galvolor.banDialog.util.LogRateLimiter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.KeybindComponent;
import net.kyori.adventure.text.ScoreComponent;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;

final class ConfigurationDialogSender {

    private static final String STATE_REGISTRY_CLASS = "com.velocitypowered.proxy.protocol.StateRegistry";
    private static final String DIALOG_PACKET_CLASS = "com.velocitypowered.proxy.protocol.packet.DialogShowPacket";
    private static final String TAG_STRING_IO_CLASS = "net.kyori.adventure.nbt.TagStringIO";
    /**
     * String values under these keys are parsed as MiniMessage and written as text-component
     * compounds instead of quoted strings. Only the immediate map key is checked.
     */
    private static final Set<String> TEXT_COMPONENT_FIELDS = Set.of("title", "external_title", "contents", "label", "tooltip", "description");
    /**
     * Matches three-digit hex color tags with or without the color: prefix, for example <#f0a> or
     * <color:#f0a>.
     */
    private static final Pattern SHORT_HEX_COLOR = Pattern.compile("<(color:)?#([0-9a-fA-F]{3})>");
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * Each limiter is built with a 30000 ms interval and gates its own log calls, so warnings do
     * not use up the error limiter.
     */
    private static final LogRateLimiter ERROR_LOG_LIMITER = new LogRateLimiter(TimeUnit.SECONDS.toMillis(30));
    private static final LogRateLimiter WARNING_LOG_LIMITER = new LogRateLimiter(TimeUnit.SECONDS.toMillis(30));
    /**
     * Volatile so the unsynchronized fast path in resolveDialogApi sees a fully built record.
     */
    private static volatile DialogApi dialogApi;

    private ConfigurationDialogSender() {
    }

    private static void logWarning(Logger logger, String message) {
        if (WARNING_LOG_LIMITER.shouldLog()) {
            logger.warn(message);
        }
    }

    private static void logError(Logger logger, String message, Throwable error) {
        if (ERROR_LOG_LIMITER.shouldLog()) {
            logger.error(message, error);
        }
    }

    static boolean show(Player player, Map<String, Object> dialog, Map<String, String> placeholders, Logger logger) {
        try {
            ClassLoader classLoader = player.getClass().getClassLoader();
            DialogApi api = resolveDialogApi(classLoader);
            if (!isInConfigurationState(player, api.configurationState())) {
                logWarning(logger, "Cannot send a dialog outside the Configuration phase.");
                return false;
            }
            if (!supportsDialogs(player)) {
                logWarning(logger, "A client version older than 1.21.6 cannot display dialogs.");
                return false;
            }

            // The constructor takes the configuration state. The nbt field is private; it was made
            // accessible during resolution, so it can be set directly here.
            Object dialogPacket = api.packetConstructor().newInstance(api.configurationState());
            // toSnbt starts with no field name, so the root map is not treated as a text field.
            api.nbtField().set(dialogPacket, parseTag(api, toSnbt(dialog, null, placeholders)));

            Object connection = player.getClass().getMethod("getConnection").invoke(player);
            Method write = findWriteMethod(api, connection);
            write.invoke(connection, dialogPacket);
            return true;
        } catch (ClassNotFoundException e) {
            logError(logger, "This Velocity build does not provide configuration dialog packet support.", e);
        } catch (NoSuchFieldException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            logError(logger, "The Velocity internal dialog packet API is incompatible with BanDialog.", e);
        } catch (InvocationTargetException e) {
            // Logs the cause rather than the reflective wrapper, so the log shows the exception
            // Velocity itself threw.
            logError(logger, "Velocity rejected a configuration dialog packet.", e.getCause());
        } catch (RuntimeException e) {
            // Catches unchecked failures, for example a ClassCastException if the runtime protocol
            // version is not Comparable.
            logError(logger, "Failed to build a configuration dialog.", e);
        }
        return false;
    }

    private static boolean isInConfigurationState(Player player, Object configurationState)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        Object connection = player.getClass().getMethod("getConnection").invoke(player);
        // Compares by identity against the CONFIG constant resolved from the same class loader.
        Object state = connection.getClass().getMethod("getState").invoke(connection);
        return state == configurationState;
    }

    private static boolean supportsDialogs(Player player) throws NoSuchFieldException, IllegalAccessException {
        Object playerVersion = player.getProtocolVersion();
        Class<?> protocolVersionClass = playerVersion.getClass();
        // Reads the MINECRAFT_1_21_6 constant from the runtime version class and compares with
        // compareTo, so any later protocol version also qualifies.
        Object firstDialogVersion = protocolVersionClass.getField("MINECRAFT_1_21_6").get(null);
        return ((Comparable<Object>) playerVersion).compareTo(firstDialogVersion) >= 0;
    }

    private static DialogApi resolveDialogApi(ClassLoader classLoader)
            throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {

        // Double-checked locking: the volatile read skips the lock once a record is cached, and
        // the second check under the lock stops two threads from both resolving. A record cached
        // for a different class loader is replaced.
        DialogApi cached = dialogApi;
        if (cached != null && cached.classLoader() == classLoader) {
            return cached;
        }
        synchronized (ConfigurationDialogSender.class) {
            cached = dialogApi;
            if (cached != null && cached.classLoader() == classLoader) {
                return cached;
            }

            Class<?> stateRegistryClass = Class.forName(STATE_REGISTRY_CLASS, true, classLoader);
            Class<?> packetClass = Class.forName(DIALOG_PACKET_CLASS, true, classLoader);
            Object configurationState = stateRegistryClass.getField("CONFIG").get(null);
            Constructor<?> packetConstructor = packetClass.getConstructor(stateRegistryClass);
            Field nbtField = packetClass.getDeclaredField("nbt");
            nbtField.setAccessible(true);

            Class<?> tagStringIoClass = Class.forName(TAG_STRING_IO_CLASS, true, classLoader);
            Object tagStringIo;
            // The shared instance is fetched with get(), or with tagStringIO() when get() does not
            // exist.
            try {
                tagStringIo = tagStringIoClass.getMethod("get").invoke(null);
            } catch (NoSuchMethodException ignored) {
                tagStringIo = tagStringIoClass.getMethod("tagStringIO").invoke(null);
            }

            // The write-method cache starts empty and findWriteMethod fills it lazily. It is
            // discarded along with the record if the class loader changes.
            cached = new DialogApi(
                    classLoader,
                    configurationState,
                    packetClass,
                    packetConstructor,
                    nbtField,
                    tagStringIo,
                    tagStringIoClass.getMethod("asCompound", String.class),
                    new ConcurrentHashMap<>()
            );
            dialogApi = cached;
            return cached;
        }
    }

    private static Object parseTag(DialogApi api, String snbt)
            throws InvocationTargetException, IllegalAccessException {
        return api.asCompound().invoke(api.tagStringIo(), snbt);
    }

    private static Method findWriteMethod(DialogApi api, Object connection) throws NoSuchMethodException {
        Class<?> connectionClass = connection.getClass();
        Method cached = api.writeMethods().get(connectionClass);
        if (cached != null) {
            return cached;
        }

        // Takes the first public one-argument write whose parameter type accepts the packet class;
        // write(Object) also matches. getMethods returns methods in no defined order. putIfAbsent
        // makes threads racing on the same connection class share one cached Method.
        for (Method method : connectionClass.getMethods()) {
            if (method.getName().equals("write")
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(api.packetClass())) {
                Method previous = api.writeMethods().putIfAbsent(connectionClass, method);
                return previous != null ? previous : method;
            }
        }
        throw new NoSuchMethodException("No compatible write method on " + connectionClass.getName());
    }

    /**
     * Turns nested maps, lists, booleans, numbers and other values into SNBT text, recursing into
     * maps and lists. Each map key is quoted and escaped, and is passed down as the field name for
     * its value. List elements get no field name, so a string directly inside a list is not parsed
     * as a component. Example: {type: "minecraft:notice", pause: true} becomes
     * {"type":"minecraft:notice","pause":true}.
     */
    private static String toSnbt(Object value, String fieldName, Map<String, String> placeholders) {
        if (value instanceof Map<?, ?> map) {
            StringBuilder snbt = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Null keys are dropped. The first flag, not the entry position, decides where
                // commas go, so a skipped entry leaves no stray comma.
                if (entry.getKey() == null) {
                    continue;
                }
                if (!first) {
                    snbt.append(',');
                }
                String key = String.valueOf(entry.getKey());
                snbt.append('"').append(escape(key)).append("\":")
                        .append(toSnbt(entry.getValue(), key, placeholders));
                first = false;
            }
            return snbt.append('}').toString();
        }

        if (value instanceof List<?> list) {
            StringBuilder snbt = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    snbt.append(',');
                }
                snbt.append(toSnbt(list.get(i), null, placeholders));
            }
            return snbt.append(']').toString();
        }

        // Written bare using Java's toString, with no SNBT type suffix: a Long 5 becomes 5 and a
        // Boolean becomes true or false.
        if (value instanceof Boolean || value instanceof Number) {
            return String.valueOf(value);
        }

        // Placeholders are substituted before MiniMessage parsing, so MiniMessage tags inside
        // substituted values, such as a ban reason, take effect. A null value arrives here as the
        // string "null".
        String stringValue = replacePlaceholders(String.valueOf(value), placeholders);
        if (fieldName != null && TEXT_COMPONENT_FIELDS.contains(fieldName)) {
            // Escaped \n sequences become real line breaks, and short hex colors are widened,
            // before MiniMessage sees the text.
            return componentToSnbt(MINI_MESSAGE.deserialize(expandShortHexColors(normalizeNewlines(stringValue))));
        }
        return "\"" + escape(stringValue) + "\"";
    }

    /**
     * Writes a component as an SNBT compound in the text-component shape: a content key, the
     * color, the decorations that are set to TRUE, then the children under extra. A TextComponent
     * keeps only its first line of content; withExplicitNewlines turns the remaining lines into
     * extra children.
     */
    private static String componentToSnbt(Component component) {
        // A bare newline is written with a real newline character inside the quotes. Without this
        // case, firstLine would cut it to empty text, and the newline child that
        // withExplicitNewlines creates would be split again, recursing without end.
        if (component instanceof TextComponent textComponent
                && textComponent.content().equals("\n")
                && component.children().isEmpty()) {
            return "{\"text\":\"\n\"}";
        }

        StringBuilder snbt = new StringBuilder("{");
        if (component instanceof TextComponent textComponent) {
            appendField(snbt, "text", firstLine(textComponent.content()), true);
        } else if (component instanceof TranslatableComponent translatable) {
            appendField(snbt, "translate", translatable.key(), true);
        } else if (component instanceof KeybindComponent keybind) {
            appendField(snbt, "keybind", keybind.keybind(), true);
        } else if (component instanceof ScoreComponent score) {
            snbt.append("\"score\":{");
            appendField(snbt, "name", score.name(), true);
            appendField(snbt, "objective", score.objective(), false);
            snbt.append('}');
        } else {
            // For any other component, the text field falls back to the component's toString.
            appendField(snbt, "text", component.toString(), true);
        }

        TextColor color = component.style().color();
        if (color != null) {
            // asHexString yields the #rrggbb form, so named colors are also written as hex.
            appendField(snbt, "color", color.asHexString(), false);
        }
        // Only TRUE is written; FALSE and NOT_SET both leave the key out.
        appendDecoration(snbt, component, TextDecoration.BOLD, "bold");
        appendDecoration(snbt, component, TextDecoration.ITALIC, "italic");
        appendDecoration(snbt, component, TextDecoration.UNDERLINED, "underlined");
        appendDecoration(snbt, component, TextDecoration.STRIKETHROUGH, "strikethrough");
        appendDecoration(snbt, component, TextDecoration.OBFUSCATED, "obfuscated");

        List<Component> children = withExplicitNewlines(component);
        if (!children.isEmpty()) {
            snbt.append(",\"extra\":[");
            for (int i = 0; i < children.size(); i++) {
                if (i > 0) {
                    snbt.append(',');
                }
                snbt.append(componentToSnbt(children.get(i)));
            }
            snbt.append(']');
        }
        return snbt.append('}').toString();
    }

    // Splits multi-line text content into separate newline and text children, keeping the parent's style.
    private static List<Component> withExplicitNewlines(Component component) {
        List<Component> children = new ArrayList<>();
        if (component instanceof TextComponent textComponent) {
            // The limit of -1 keeps trailing empty strings. "a\nb\n" gives ["a","b",""], so the
            // children are a newline, "b", a newline and "", while firstLine leaves "a" as the
            // parent's own text.
            String[] lines = textComponent.content().split("\n", -1);
            for (int i = 1; i < lines.length; i++) {
                children.add(Component.text("\n"));
                children.add(Component.text(lines[i]).style(component.style()));
            }
        }
        // The original children come after the split lines, so they render after the last line of
        // the parent's text.
        children.addAll(component.children());
        return children;
    }

    private static String firstLine(String value) {
        int lineBreak = value.indexOf('\n');
        return lineBreak >= 0 ? value.substring(0, lineBreak) : value;
    }

    private static void appendDecoration(StringBuilder snbt, Component component, TextDecoration decoration, String key) {
        if (component.style().decoration(decoration) == TextDecoration.State.TRUE) {
            snbt.append(",\"").append(key).append("\":true");
        }
    }

    private static void appendField(StringBuilder snbt, String key, String value, boolean first) {
        if (!first) {
            snbt.append(',');
        }
        snbt.append('"').append(key).append("\":\"").append(escape(value)).append('"');
    }

    private static String replacePlaceholders(String value, Map<String, String> placeholders) {
        String resolved = value;
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            resolved = resolved.replace(placeholder.getKey(), placeholder.getValue());
        }
        return resolved;
    }

    /**
     * Each digit is doubled, so <#f0a> becomes <color:#ff00aa>.
     */
    private static String expandShortHexColors(String value) {
        Matcher matcher = SHORT_HEX_COLOR.matcher(value);
        StringBuffer expanded = new StringBuffer();
        while (matcher.find()) {
            String shortHex = matcher.group(2);
            String fullHex = "#" + shortHex.charAt(0) + shortHex.charAt(0)
                    + shortHex.charAt(1) + shortHex.charAt(1)
                    + shortHex.charAt(2) + shortHex.charAt(2);
            matcher.appendReplacement(expanded, "<color:" + fullHex + ">");
        }
        matcher.appendTail(expanded);
        return expanded.toString();
    }

    // Turns escaped line-break sequences written in the configuration into real characters.
    private static String normalizeNewlines(String value) {
        // The two-character pair is replaced first, so \r\n written in the configuration becomes a
        // single \n instead of \r\n.
        return value.replace("\\r\\n", "\n").replace("\\n", "\n").replace("\\r", "\r");
    }

    private static String escape(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. Newlines and other control characters pass through unchanged.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Groups the reflective handles for one class loader, so they are resolved together and
     * replaced by a single volatile write.
     */
    private record DialogApi(
            ClassLoader classLoader,
            Object configurationState,
            Class<?> packetClass,
            Constructor<?> packetConstructor,
            Field nbtField,
            Object tagStringIo,
            Method asCompound,
            ConcurrentMap<Class<?>, Method> writeMethods
    ) {
    }
}
