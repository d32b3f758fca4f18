// Stand-in for the server API's inventory click event: a click on a slot of the view's top inventory or of the player's own below it.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final Inventory clicked;
    private final int slot;

    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot) {
        super(view);
        this.clicked = clicked;
        this.slot = slot;
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }

    public Inventory getClickedInventory() { return clicked; }

    public ItemStack getCurrentItem() { return clicked.getItem(slot); }
}
