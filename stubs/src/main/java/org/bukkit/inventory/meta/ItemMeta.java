// Stand-in for the server API's item meta: display name, lore and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName = "";
    private List<String> lore = new ArrayList<>();
    private PersistentDataContainer persistentData = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { displayName = name; }

    /**
     * With no lore this gives an empty list, where the server API gives null.
     */
    public List<String> getLore() { return new ArrayList<>(lore); }

    public void setLore(List<String> lines) { lore = new ArrayList<>(lines); }

    public PersistentDataContainer getPersistentDataContainer() { return persistentData; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.persistentData = new PersistentDataContainer(persistentData);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
