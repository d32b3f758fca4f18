package me.lanlavik.chestLocked;

import java.io.File;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the player-facing texts from messages.yml in the data folder, with & colour codes and
 * %placeholders% filled in.
 */
public class MessageManager {

    private final ChestLocked plugin;
    private YamlConfiguration messages;

    public MessageManager(ChestLocked plugin) {
        this.plugin = plugin;
        loadMessages();
    }

    /**
     * (Re)reads messages.yml, first writing the jar's copy into the data folder when it is missing.
     */
    public void loadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // An existing file is never overwritten, so edits in the data folder survive restarts and
        // reloads.
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String get(String key) {
        // A missing key gives "Missing message: <key>" instead of null. The fallback goes through
        // colour translation like any other text.
        return ChatColor.translateAlternateColorCodes('&', messages.getString(key, "Missing message: " + key));
    }

    public String get(String key, String placeholder, String value) {
        // The placeholder is replaced literally, percent signs included, for example "%owner%".
        // Colour codes inside the value are not translated.
        return get(key).replace(placeholder, value);
    }

    public String get(String key, Map<String, String> placeholders) {
        String text = get(key);
        // Replacements run in the map's iteration order. A value that contains another placeholder
        // may be replaced again.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) text = text.replace(entry.getKey(), entry.getValue());
        return text;
    }
}
