// Stand-in for the server API's sign state: copies of both sides' lines and of the persistent data, written back by update().
package org.bukkit.block;

import org.bukkit.Tag;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.persistence.PersistentDataContainer;

public class Sign extends BlockState {
    private final SignSide front;
    private final SignSide back;
    private final PersistentDataContainer persistentData;

    Sign(Block block) {
        super(block);
        front = new SignSide(block.lines[0].clone());
        back = new SignSide(block.lines[1].clone());
        persistentData = new PersistentDataContainer(block.persistentData);
    }

    public SignSide getSide(Side side) { return side == Side.FRONT ? front : back; }

    public PersistentDataContainer getPersistentDataContainer() { return persistentData; }

    public boolean update() {
        if (!Tag.SIGNS.isTagged(block.getType())) return false;
        block.lines = new String[][]{front.getLines(), back.getLines()};
        block.persistentData = new PersistentDataContainer(persistentData);
        return true;
    }
}
