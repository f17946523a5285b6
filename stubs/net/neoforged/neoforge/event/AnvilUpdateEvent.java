/* Plain stand-in for NeoForge's AnvilUpdateEvent: only the members this mod calls. */
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class AnvilUpdateEvent extends Event implements ICancellableEvent {
    private final ItemStack left;
    private final Player player;

    /** player may be null. */
    public AnvilUpdateEvent(ItemStack left, Player player) {
        this.left = left;
        this.player = player;
    }

    public ItemStack getLeft() {
        return left;
    }

    public Player getPlayer() {
        return player;
    }
}
