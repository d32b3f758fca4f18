// Stand-in for the server API's human entity: who clicks and closes menus.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface HumanEntity extends Entity, InventoryHolder {
}
