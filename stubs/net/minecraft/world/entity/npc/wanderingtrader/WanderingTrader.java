/* Plain stand-in for Minecraft's WanderingTrader: only the members this mod calls; it keeps its offers and despawn delay. */
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class WanderingTrader extends PathfinderMob {
    private final MerchantOffers offers = new MerchantOffers();
    private int despawnDelay;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) { super(type, level); }

    public MerchantOffers getOffers() { return offers; }
    public void setDespawnDelay(int ticks) { despawnDelay = ticks; }
}
