// Stand-in for the server API's directional block data; a wall sign faces away from the block it hangs on.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional {
    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
