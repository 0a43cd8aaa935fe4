/*
 * Loads config.yml into an immutable snapshot that other code reads through getters, and a reload
 * either fully succeeds or changes nothing. load builds a fresh candidate instance whose
 * loadInternal copies out the bundled default file if none exists and parses the YAML into the
 * candidate's mutable fields. It then turns the dialog section into a definition map and validates
 * it, and the candidate's snapshot is published into this instance's volatile field only after
 * every check passes. The mutable fields are parsing scratch space; every public getter reads the
 * published ConfigState, so readers never see a half-updated mix.
 */
package hu.galvolor.banDialog.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

public class BanDialogConfig {
    private static final long MAX_CONFIG_FILE_SIZE_BYTES = 1024L * 1024L;
    private final Path dataDirectory;
    private final Logger logger;

    /**
     * These are the built-in defaults. Because load parses into a fresh instance, any key missing
     * from the file reverts to these values rather than to the previously loaded ones.
     */
    private String appealUrl = "https://appeal.example/discord";
    private String appealButtonText = "<blue><bold>Appeal on Discord</bold></blue>";
    private String disconnectButtonText = "<red><bold>Disconnect</bold></red>";
    private String dialogTitle = "<red><bold>SERVER BAN NOTICE</bold></red>";
    private String dateFormatPattern = "yyyy-MM-dd HH:mm:ss";
    private String permanentText = "<red>Permanent</red>";
    private List<String> bodyLines = new ArrayList<>();
    private String disconnectMessage = "<red>You disconnected from the ban notice screen.</red>";
    private boolean updateCheckEnabled = true;
    private boolean bStatsEnabled = true;
    private int maxHeldSessions = 256;
    private Map<String, Object> dialogDefinition = new LinkedHashMap<>();
    /**
     * Field initializers run in declaration order, so all these defaults are set before
     * activeConfig's initializer calls snapshot().
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Readers always observe one internally consistent, already-validated snapshot.
    private volatile ConfigState activeConfig = snapshot();

    public BanDialogConfig(Path dataDirectory, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    /**
     * Returns true only when the candidate passed every check. Failures are logged and reported as
     * false rather than thrown.
     */
    public boolean load() {
        // Parse into a fresh instance so a failed load leaves the active snapshot untouched.
        BanDialogConfig candidate = new BanDialogConfig(dataDirectory, logger);
        if (!candidate.loadInternal()) return false;
        // A single volatile write publishes the whole snapshot; this instance's own mutable fields
        // are never updated.
        activeConfig = candidate.activeConfig;
        return true;
    }

    private boolean loadInternal() {
        try {
            if (!Files.exists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }

            Path configFile = dataDirectory.resolve("config.yml");
            // If the jar has no config.yml resource, no file is written and parsing is skipped,
            // which leaves the dialog definition empty and fails the type check below.
            if (!Files.exists(configFile)) {
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                    if (in != null) {
                        try (OutputStream out = Files.newOutputStream(configFile)) {
                            in.transferTo(out);
                        }
                    }
                }
            }

            if (Files.exists(configFile)) {
                if (Files.size(configFile) > MAX_CONFIG_FILE_SIZE_BYTES) {
                    logger.error("config.yml exceeds the 1 MiB size limit; keeping the current configuration.");
                    return false;
                }
                Yaml yaml = new Yaml();
                try (InputStream in = Files.newInputStream(configFile)) {
                    // An empty file loads as null, and a top-level list or scalar fails the
                    // instanceof check, so both end in the catch as a failed load.
                    Object loadedData = yaml.load(in);
                    if (!(loadedData instanceof Map<?, ?> data)) {
                        throw new IllegalArgumentException("config.yml root must be a YAML mapping");
                    }

                    appealUrl = getString(data, "appeal-url", appealUrl);
                    disconnectMessage = getString(data, "disconnect-message", disconnectMessage);
                    // getBoolean accepts only real YAML booleans, so a quoted "false" keeps the
                    // default of true.
                    updateCheckEnabled = getBoolean(data, "update-check", updateCheckEnabled);

                    Object bStatsObj = data.get("bstats");
                    if (bStatsObj instanceof Map<?, ?> bStatsMap) {
                        bStatsEnabled = getBoolean(bStatsMap, "enabled", bStatsEnabled);
                    }
                    // A value of 0, a negative number or a non-number falls back to 256, and a
                    // fractional value such as 3.9 is truncated to 3.
                    maxHeldSessions = getPositiveInteger(data, "max-held-sessions", maxHeldSessions);

                    // date-format and permanent-text may appear at the top level or inside dialog;
                    // the dialog copies are read later and win when both are present.
                    dateFormatPattern = getString(data, "date-format", dateFormatPattern);
                    permanentText = getString(data, "permanent-text", permanentText);

                    Object buttonsObj = data.get("buttons");
                    if (buttonsObj instanceof Map<?, ?> buttons) {
                        Object appealObj = buttons.get("appeal");
                        if (appealObj instanceof Map<?, ?> appealMap) {
                            appealButtonText = getString(appealMap, "text", appealButtonText);
                        }

                        Object dcObj = buttons.get("disconnect");
                        if (dcObj instanceof Map<?, ?> dcMap) {
                            disconnectButtonText = getString(dcMap, "text", disconnectButtonText);
                        }
                    }

                    Object dialogObj = data.get("dialog");
                    if (dialogObj instanceof Map<?, ?> dialogMap) {
                        dialogTitle = getString(dialogMap, "title", dialogTitle);
                        dateFormatPattern = getString(dialogMap, "date-format", dateFormatPattern);
                        permanentText = getString(dialogMap, "permanent-text", permanentText);

                        Object bodyObj = dialogMap.get("body");
                        List<String> tempBody = new ArrayList<>();
                        if (bodyObj instanceof List<?> list) {
                            for (Object line : list) {
                                if (line != null) tempBody.add(String.valueOf(line));
                            }
                        }
                        // bodyLines and dialogTitle must be set before readDialogDefinition runs,
                        // because the legacy notice is built from them.
                        bodyLines = tempBody;
                        dialogDefinition = readDialogDefinition(dialogMap);
                        // The int array is one counter shared across the whole recursive walk, so
                        // the 2,048 limit applies to the definition as a whole, not per level.
                        validateDialogDefinition(dialogDefinition, 0, new int[] {0});
                    }
                }
            }

            try {
                // DateTimeFormatter.ofPattern throws IllegalArgumentException for an invalid
                // pattern.
                dateTimeFormatter = DateTimeFormatter.ofPattern(dateFormatPattern);
            } catch (Exception e) {
                logger.error("Invalid date-format in config.yml; keeping the current configuration.", e);
                return false;
            }
            // Both paths of readDialogDefinition normally supply a type, so this mainly rejects an
            // explicit blank or non-string type, or a config without a dialog section.
            if (!(dialogDefinition.get("type") instanceof String type) || type.isBlank()) {
                logger.error("config.yml must define dialog.type as a non-empty string; keeping the current configuration.");
                return false;
            }
            // Map.copyOf rejects null values, so a top-level dialog entry set to YAML null throws
            // here and the catch reports a failed load.
            activeConfig = snapshot();
            return true;
        } catch (IOException | RuntimeException e) {
            logger.error("Failed to load config.yml; keeping the current configuration.", e);
            return false;
        }
    }

    /**
     * Any non-null value is stringified, so a number or boolean under a text key is used in its
     * string form; only absent or null keys take the default.
     */
    private String getString(Map<?, ?> map, String key, String defaultValue) {
        Object val = map.get(key);
        return val != null ? String.valueOf(val) : defaultValue;
    }

    private boolean getBoolean(Map<?, ?> map, String key, boolean defaultValue) {
        Object val = map.get(key);
        return val instanceof Boolean b ? b : defaultValue;
    }

    private int getInteger(Map<?, ?> map, String key, int defaultValue) {
        Object val = map.get(key);
        return val instanceof Number number ? number.intValue() : defaultValue;
    }

    private int getPositiveInteger(Map<?, ?> map, String key, int defaultValue) {
        int value = getInteger(map, key, defaultValue);
        return value > 0 ? value : defaultValue;
    }

    /**
     * A dialog map that names its own type is deep-copied and used as the full definition.
     * Otherwise a legacy notice is built: a dialog with only title and body becomes a
     * minecraft:notice with one plain_message per body line and a custom bandialog:disconnect
     * action. ensureResponseAction then switches that notice's after_action from wait_for_response
     * to close.
     */
    private Map<String, Object> readDialogDefinition(Map<?, ?> dialogMap) {
        if (dialogMap.containsKey("type")) {
            return ensureResponseAction(copyMap(dialogMap));
        }

        Map<String, Object> action = new LinkedHashMap<>();
        action.put("label", disconnectButtonText);
        action.put("action", Map.of("type", "custom", "id", "bandialog:disconnect"));

        List<Map<String, Object>> body = new ArrayList<>();
        for (String line : bodyLines) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("type", "minecraft:plain_message");
            message.put("contents", line);
            body.add(message);
        }

        Map<String, Object> legacyDialog = new LinkedHashMap<>();
        legacyDialog.put("type", "minecraft:notice");
        legacyDialog.put("title", dialogTitle);
        legacyDialog.put("body", body);
        legacyDialog.put("can_close_with_escape", false);
        legacyDialog.put("after_action", "wait_for_response");
        legacyDialog.put("action", action);
        return ensureResponseAction(legacyDialog);
    }

    /**
     * Only notice dialogs with an action map are touched. A missing inner action defaults to the
     * custom disconnect id, and when the inner action is that disconnect action, a
     * wait_for_response after_action becomes close. Other after_action values and non-disconnect
     * actions are left as written.
     */
    private Map<String, Object> ensureResponseAction(Map<String, Object> dialog) {
        if (!"minecraft:notice".equals(dialog.get("type"))) return dialog;

        Object actionValue = dialog.get("action");
        if (actionValue instanceof Map<?, ?> actionMap) {
            Map<String, Object> action = (Map<String, Object>) actionMap;
            action.putIfAbsent("action", Map.of("type", "custom", "id", "bandialog:disconnect"));
            if (isDisconnectAction(action.get("action")) && "wait_for_response".equals(dialog.get("after_action"))) {
                dialog.put("after_action", "close");
            }
        }
        return dialog;
    }

    private boolean isDisconnectAction(Object actionValue) {
        if (actionValue instanceof Map<?, ?> action) {
            return "custom".equals(action.get("type"))
                && "bandialog:disconnect".equals(action.get("id"));
        }
        return false;
    }

    /**
     * This deep copy turns every key into a string and skips null keys, so the stored definition
     * shares no maps or lists with the parsed YAML tree.
     */
    private Map<String, Object> copyMap(Map<?, ?> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (entry.getKey() != null) {
                copy.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
            }
        }
        return copy;
    }

    private Object copyValue(Object value) {
        if (value instanceof Map<?, ?> map) return copyMap(map);
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object entry : list) copy.add(copyValue(entry));
            return copy;
        }
        return value;
    }

    /**
     * Every value counts toward the limit, including the maps and lists themselves, and map keys
     * are not checked. For example, {type: notice, body: [a, b]} counts root, type, body, a and b
     * as 5 entries, with a maximum depth of 2.
     */
    private void validateDialogDefinition(Object value, int depth, int[] entries) {
        if (depth > 32) {
            throw new IllegalArgumentException("dialog definition nesting exceeds 32 levels");
        }
        if (++entries[0] > 2048) {
            throw new IllegalArgumentException("dialog definition exceeds 2,048 values");
        }
        if (value instanceof String string && string.length() > 16_384) {
            throw new IllegalArgumentException("dialog text value exceeds 16,384 characters");
        }
        if (value instanceof Map<?, ?> map) {
            for (Object nested : map.values()) validateDialogDefinition(nested, depth + 1, entries);
        } else if (value instanceof List<?> list) {
            for (Object nested : list) validateDialogDefinition(nested, depth + 1, entries);
        }
    }

    public String getAppealUrl() { return activeConfig.appealUrl(); }
    public String getAppealButtonText() { return activeConfig.appealButtonText(); }
    public String getDisconnectButtonText() { return activeConfig.disconnectButtonText(); }
    public String getDialogTitle() { return activeConfig.dialogTitle(); }
    public DateTimeFormatter getDateTimeFormatter() { return activeConfig.dateTimeFormatter(); }
    public String getPermanentText() { return activeConfig.permanentText(); }
    public List<String> getBodyLines() { return activeConfig.bodyLines(); }
    public String getDisconnectMessage() { return activeConfig.disconnectMessage(); }
    public Map<String, Object> getDialogDefinition() { return activeConfig.dialogDefinition(); }
    /**
     * True when the active definition's top-level action map holds an inner action of type custom
     * with id bandialog:disconnect, which is what the legacy builder and ensureResponseAction's
     * default produce.
     */
    public boolean usesDisconnectResponse() {
        Object actionValue = activeConfig.dialogDefinition().get("action");
        if (actionValue instanceof Map<?, ?> action) return isDisconnectAction(action.get("action"));
        return false;
    }
    public boolean isUpdateCheckEnabled() { return activeConfig.updateCheckEnabled(); }
    public boolean isBStatsEnabled() { return activeConfig.bStatsEnabled(); }
    public int getMaxHeldSessions() { return activeConfig.maxHeldSessions(); }

    /**
     * The list and map are copied shallowly into unmodifiable ones, while nested maps inside the
     * dialog definition stay the mutable copies built during parsing.
     */
    private ConfigState snapshot() {
        return new ConfigState(appealUrl, appealButtonText, disconnectButtonText, dialogTitle, permanentText,
            List.copyOf(bodyLines), disconnectMessage, Map.copyOf(dialogDefinition), dateTimeFormatter,
            updateCheckEnabled, bStatsEnabled, maxHeldSessions);
    }

    private record ConfigState(String appealUrl, String appealButtonText, String disconnectButtonText,
                               String dialogTitle, String permanentText, List<String> bodyLines,
                               String disconnectMessage, Map<String, Object> dialogDefinition,
                               DateTimeFormatter dateTimeFormatter, boolean updateCheckEnabled,
                               boolean bStatsEnabled, int maxHeldSessions) {}
}
