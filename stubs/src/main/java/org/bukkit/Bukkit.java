// Stand-in for the server API's static entry point: hands each call on to the running stand-in Server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        // Bukkit requires a size that is a multiple of 9; this stub accepts any size.
        return new Inventory(holder, size, title, null);
    }
}
