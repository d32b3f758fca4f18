// Stand-in for the server API's inventory click event: a click on a slot of the view's top inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int slot;

    public InventoryClickEvent(InventoryView view, int slot) {
        super(view);
        this.slot = slot;
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }

    public Inventory getClickedInventory() { return getView().getTopInventory(); }

    public ItemStack getCurrentItem() { return getView().getTopInventory().getItem(slot); }
}
