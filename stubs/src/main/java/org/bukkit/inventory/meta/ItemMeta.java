// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete class here, where Bukkit's ItemMeta is an interface whose instances come from the
 * item factory.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public void addItemFlags(ItemFlag... added) {
        flags.addAll(List.of(added));
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.flags.addAll(flags);
        copy.data = data.copy();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
            && m.flags.equals(flags) && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, data);
    }
}
