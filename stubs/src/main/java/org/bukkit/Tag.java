// Stand-in for the server API's material tags, matched by the materials' names.
package org.bukkit;

public interface Tag<T> {
    /**
     * Hanging signs also end in _SIGN, but Bukkit keeps them out of SIGNS.
     */
    Tag<Material> SIGNS = m -> m.name().endsWith("_SIGN");
    Tag<Material> DOORS = m -> m.name().endsWith("_DOOR");
    Tag<Material> TRAPDOORS = m -> m.name().endsWith("_TRAPDOOR");
    Tag<Material> FENCE_GATES = m -> m.name().endsWith("_FENCE_GATE");

    boolean isTagged(T item);
}
