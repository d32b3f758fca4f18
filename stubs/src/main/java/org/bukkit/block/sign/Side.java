// Stand-in for the server API's sign sides.
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
