/*
 * Handles wandering mages marked as guides. A post-tick handler removes guides that do not carry
 * the tournament host tag. talk() lets a herald that is off cooldown rest and then hand the player
 * to Tournaments.joinHost. Herald status is read only from the entity tag, so adding or removing
 * that tag decides both whether a guide survives and whether it can be talked to.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.duel.Tournaments;
import com.renbefen.mc.entity.WanderingMage;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Guides you can talk to: wandering mages. A tournament herald takes a challenger into its
 *  tournament through {@link Tournaments}; guides that are not heralds are removed on a periodic
 *  check. */
@EventBusSubscriber(modid = "renbefen")
public final class Guides {
    private Guides() {}

    /** Does this guide herald a tournament (carries the tournament host tag)? */
    static boolean herald(WanderingMage m) {
        return m.entityTags().contains("renbefen_tournament_host");
    }

    /** Every 200 ticks (offset 37) a guide that is not a herald is discarded; heralds stay. */
    @SubscribeEvent
    static void onGuideTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof WanderingMage me)) return;
        // The cheap checks come first. Only guides in a server level are discarded, and each is
        // checked once per 200 of its own ticks rather than in step with the others.
        if (!me.guide() || me.tickCount % 200 != 37 || !(me.level() instanceof ServerLevel)) return;
        if (herald(me)) return;
        me.discard();
    }

    /** Right-click talk: a rested herald tries to take the player into its tournament and reports
     *  any refusal in red. */
    public static void talk(ServerPlayer p, WanderingMage guide) {
        if (!herald(guide) || guide.challengeCooldownTicks() > 0) return;
        guide.restFor(40);                  // 2s of stillness, whatever the answer
        // joinHost returns a refusal message or nothing. Nothing means the join went ahead and no
        // message is sent; a refusal is copied before styling, so the returned component itself is
        // not recoloured.
        Tournaments.joinHost(p, guide).ifPresent(why ->
                p.sendSystemMessage(why.copy().withStyle(ChatFormatting.RED)));
    }
}
