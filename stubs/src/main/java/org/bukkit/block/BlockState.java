// Stand-in for the server API's block state: a copy of a block taken by Block.getState().
package org.bukkit.block;

public class BlockState {
    protected final Block block;

    BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
