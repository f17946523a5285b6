/* Plain stand-in for NeoForge's TradeWithVillagerEvent: only the members this mod calls. */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class TradeWithVillagerEvent extends PlayerEvent {
    private final Mob villager;

    public TradeWithVillagerEvent(Player player, Mob villager) {
        super(player);
        this.villager = villager;
    }

    public Mob getAbstractVillager() {
        return villager;
    }
}
