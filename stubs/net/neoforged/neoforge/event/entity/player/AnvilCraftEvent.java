/* Plain stand-in for NeoForge's AnvilCraftEvent: only the members this mod calls. */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AnvilCraftEvent extends PlayerEvent {
    private final ItemStack output;

    protected AnvilCraftEvent(Player player, ItemStack output) {
        super(player);
        this.output = output;
    }

    public ItemStack getOutput() {
        return output;
    }

    public static class Post extends AnvilCraftEvent {
        public Post(Player player, ItemStack output) {
            super(player, output);
        }
    }
}
