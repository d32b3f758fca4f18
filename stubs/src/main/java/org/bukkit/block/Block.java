// Stand-in for the server API's block: a type, its block data and, for signs and chests, its tile state.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private BlockData data;
    String[][] lines;
    PersistentDataContainer persistentData;
    Inventory inventory;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        setType(type);
    }

    public Material getType() { return type; }

    public void setType(Material type) {
        this.type = type;
        data = BlockData.of(type);
        lines = new String[][]{{"", "", "", ""}, {"", "", "", ""}};
        persistentData = new PersistentDataContainer();
        inventory = null;
    }

    public BlockData getBlockData() { return data; }

    /**
     * Only signs and chests get their own state class here; Bukkit also gives other blocks with
     * tile data, such as barrels, their own state types.
     */
    public BlockState getState() {
        if (Tag.SIGNS.isTagged(type)) return new Sign(this);
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST) return new Chest(this);
        return new BlockState(this);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.modX, y + face.modY, z + face.modZ);
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Location getLocation() { return new Location(world, x, y, z); }
}
