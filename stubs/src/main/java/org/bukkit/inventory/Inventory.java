// Stand-in for the server API's inventory: numbered slots, a holder, a title and, for a container, its location.
package org.bukkit.inventory;

import org.bukkit.Location;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private final Location location;

    public Inventory(InventoryHolder holder, int size, String title, Location location) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
        this.location = location;
    }

    public InventoryHolder getHolder() { return holder; }

    public String getTitle() { return title; }

    public Location getLocation() { return location; }

    public int getSize() { return items.length; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    /**
     * Fills the first empty slots without stacking, and items that find none vanish instead of
     * being returned as in the API.
     */
    public void addItem(ItemStack... add) {
        for (ItemStack item : add) {
            for (int slot = 0; slot < items.length; slot++) {
                if (items[slot] == null) {
                    items[slot] = item;
                    break;
                }
            }
        }
    }
}
