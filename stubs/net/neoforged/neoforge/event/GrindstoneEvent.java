/* Plain stand-in for NeoForge's GrindstoneEvent: only the members this mod calls. */
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class GrindstoneEvent extends Event {
    private final ItemStack top;
    private final ItemStack bottom;

    protected GrindstoneEvent(ItemStack top, ItemStack bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public ItemStack getTopItem() {
        return top;
    }

    public ItemStack getBottomItem() {
        return bottom;
    }

    public static class OnTakeItem extends GrindstoneEvent {
        private final Player player;

        public OnTakeItem(Player player, ItemStack top, ItemStack bottom) {
            super(top, bottom);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }
}
