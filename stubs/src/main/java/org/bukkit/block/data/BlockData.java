// Stand-in for the server API's block data: a wall sign is Directional, a door is a Door, anything else is plain.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;

public class BlockData {
    public static BlockData of(Material type) {
        if (type.name().endsWith("_WALL_SIGN")) return new Facing();
        if (type.name().endsWith("_DOOR")) return new DoorData();
        // Unlike Bukkit, trapdoors and fence gates get plain, non-directional data here.
        return new BlockData();
    }

    private static class Facing extends BlockData implements Directional {
        private BlockFace facing = BlockFace.NORTH;

        public BlockFace getFacing() { return facing; }

        public void setFacing(BlockFace facing) { this.facing = facing; }
    }

    private static class DoorData extends Facing implements Door {
        private Half half = Half.BOTTOM;

        public Half getHalf() { return half; }

        public void setHalf(Half half) { this.half = half; }
    }
}
