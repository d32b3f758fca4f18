// Stand-in for the server API's door block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;

public interface Door extends Bisected, Directional {
}
