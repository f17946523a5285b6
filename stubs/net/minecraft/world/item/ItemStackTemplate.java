/* Plain stand-in for Minecraft's ItemStackTemplate (an immutable item, count and components): only the members this mod calls. */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ItemStackTemplate implements ItemInstance {
    public static final Codec<ItemStackTemplate> CODEC = ItemStack.CODEC.xmap(ItemStackTemplate::new, ItemStackTemplate::create);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC = ItemStack.OPTIONAL_STREAM_CODEC.map(ItemStackTemplate::new, ItemStackTemplate::create);

    private final ItemStack stack;

    private ItemStackTemplate(ItemStack stack) { this.stack = stack; }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack");
        return new ItemStackTemplate(stack.copy());
    }

    public ItemStack create() { return stack.copy(); }

    @Override public boolean equals(Object o) { return o instanceof ItemStackTemplate t && ItemStack.isSameItemSameComponents(t.stack, stack) && t.stack.getCount() == stack.getCount(); }
    @Override public int hashCode() { return stack.getItem().hashCode() * 31 + stack.getCount(); }
}
