// Stand-in for the server API's two-block-high block data.
package org.bukkit.block.data;

public interface Bisected {
    enum Half { TOP, BOTTOM }

    Half getHalf();

    void setHalf(Half half);
}
