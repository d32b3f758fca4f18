// Stand-in for the server API's double chest inventory: the two halves' inventories.
package org.bukkit.inventory;

public class DoubleChestInventory extends Inventory {
    private final Inventory left;
    private final Inventory right;

    public DoubleChestInventory(InventoryHolder holder, Inventory left, Inventory right) {
        super(holder, left.getSize() + right.getSize(), "Large Chest", left.getLocation());
        this.left = left;
        this.right = right;
    }

    public Inventory getLeftSide() { return left; }

    public Inventory getRightSide() { return right; }
}
