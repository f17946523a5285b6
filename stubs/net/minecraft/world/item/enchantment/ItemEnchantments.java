/* Plain stand-in for Minecraft's ItemEnchantments: only the members this mod calls; it keeps each enchantment's level. */
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class ItemEnchantments {
    private final Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();

    public boolean isEmpty() { return levels.isEmpty(); }
    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }
    /**
     * Levels change in place here; Minecraft's ItemEnchantments is immutable and changed through
     * its Mutable builder.
     */
    public void set(Holder<Enchantment> enchantment, int level) { if (level > 0) levels.put(enchantment, level); else levels.remove(enchantment); }
    public ItemEnchantments copy() { ItemEnchantments c = new ItemEnchantments(); c.levels.putAll(levels); return c; }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
}
