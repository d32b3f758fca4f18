// Stand-in for the server API's YAML configuration: dotted paths into a YAML file, with another configuration as defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private Object root;
    private YamlConfiguration defaults;

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            // An unreadable file gives an empty configuration with no log entry, where the server
            // API logs the failure first.
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.root = new Yaml().load(reader);
        return config;
    }

    public void setDefaults(YamlConfiguration defaults) { this.defaults = defaults; }

    /**
     * The value at the path, else the given default.
     */
    public Object get(String path, Object def) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return def;
            node = map.get(part);
        }
        return node != null ? node : def;
    }

    /**
     * The value at the path, else the defaults' value.
     */
    public Object get(String path) { return get(path, defaults != null ? defaults.get(path) : null); }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }

    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every element, maps and nulls included, becomes a string here, while the server API
        // keeps only strings and primitive wrappers.
        if (get(path) instanceof List<?> values) values.forEach(v -> list.add(String.valueOf(v)));
        return list;
    }
}
