// Stand-in for the server API's persistent data container: values by key, each read back as the type it was stored with.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values;

    public PersistentDataContainer() { values = new HashMap<>(); }

    public PersistentDataContainer(PersistentDataContainer copy) { values = new HashMap<>(copy.values); }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A type mismatch gives null here; Bukkit throws IllegalArgumentException.
        return type.type.isInstance(value) ? type.type.cast(value) : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }
}
