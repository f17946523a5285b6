/* Plain stand-in for NeoForge's StatAwardEvent: only the members this mod calls. */
package net.neoforged.neoforge.event;

import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Unlike NeoForge's event, this stub can't be cancelled and has no setters for the stat or value.
 */
public class StatAwardEvent extends PlayerEvent {
    private final Stat<?> stat;
    private final int value;

    public StatAwardEvent(Player player, Stat<?> stat, int value) {
        super(player);
        this.stat = stat;
        this.value = value;
    }

    public Stat<?> getStat() {
        return stat;
    }

    public int getValue() {
        return value;
    }
}
