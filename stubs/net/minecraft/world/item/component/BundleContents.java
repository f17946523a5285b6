/* Plain stand-in for Minecraft's BundleContents: only the members this mod calls. */
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public record BundleContents(List<ItemStackTemplate> items) {
    public Stream<ItemStack> itemCopyStream() { return items.stream().map(ItemStackTemplate::create); }
}
