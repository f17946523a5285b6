/* Plain stand-in for Minecraft's WanderingTrader: only the members this mod calls; it keeps its offers and despawn delay, and a player who interacts with it trades in its merchant menu. */
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class WanderingTrader extends PathfinderMob {
    private final MerchantOffers offers = new MerchantOffers();
    private int despawnDelay;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) { super(type, level); }

    public MerchantOffers getOffers() { return offers; }
    public void setDespawnDelay(int ticks) { despawnDelay = ticks; }

    /** A trader with offers opens its merchant menu, under its name, for the player. */
    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (offers.isEmpty()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer p) p.openMenu(new SimpleMenuProvider((id, inventory, q) -> new MerchantMenu(id, inventory, offers), getDisplayName()));
        return InteractionResult.SUCCESS;
    }
}
