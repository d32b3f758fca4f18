// Stand-in for the server API's plugin: anything the plugin manager knows by name.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
