// Stand-in for the server API's namespaced key: a plugin's namespace and a key.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) {
        // Bukkit rejects keys outside [a-z0-9/._-]; this stub accepts any key.
        this(plugin.getName().toLowerCase(), key);
    }
}
