// Stand-in for the server API's inventory holder: a chest state or a player.
package org.bukkit.inventory;

public interface InventoryHolder {
}
