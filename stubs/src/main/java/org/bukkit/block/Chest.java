// Stand-in for the server API's chest state: its inventory is a double chest's when a chest of the same type stands beside it.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
    Chest(Block block) { super(block); }

    public Inventory getInventory() {
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block other = block.getRelative(face);
            // Bukkit pairs the halves by block data, not by any same-type neighbour.
            if (other.getType() == block.getType()) {
                // The half with the lower coordinate is the left side.
                boolean left = face == BlockFace.SOUTH || face == BlockFace.EAST;
                Inventory mine = single(block);
                Inventory theirs = single(other);
                return new DoubleChestInventory(this, left ? mine : theirs, left ? theirs : mine);
            }
        }
        return single(block);
    }

    private static Inventory single(Block b) {
        if (b.inventory == null) b.inventory = new Inventory(new Chest(b), 27, "Chest", b.getLocation());
        return b.inventory;
    }
}
