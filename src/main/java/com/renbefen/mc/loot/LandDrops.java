/*
 * Named land finds. Each land on the table is found in one biome only. A player standing in that
 * biome rolls for it on WorldCards' weather cadence, at FIND_CHANCE scaled by CardDropModifier's
 * rate. A found land is stamped in the player's LAND_FINDS attachment and is not rolled for again
 * until LandFinds says a day has passed. A find gives the land's card, told like every card drop,
 * and notes the land in the player's atlas.
 */
package com.renbefen.mc.loot;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.atlas.LandFinds;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.progress.Atlases;
import com.renbefen.mc.registry.ModAttachments;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Named land cards, each found in the one place that makes it: the biome of its name.
 */
@EventBusSubscriber(modid = "renbefen")
public final class LandDrops {

    private LandDrops() {}

    /** A named land, the biome it is found in, and the type line its card is built with. */
    record Land(String name, String biome, String typeLine) {}

    /** Every findable named land. */
    static final List<Land> LANDS = List.of(
            new Land("Badlands", "minecraft:badlands", "Land — Swamp Mountain"),
            new Land("Bayou", "minecraft:swamp", "Land — Swamp Forest"),
            new Land("Plateau", "minecraft:savanna_plateau", "Land — Mountain Plains"),
            new Land("Savannah", "minecraft:savanna", "Land — Forest Plains"),
            new Land("Scrubland", "minecraft:desert", "Land — Plains Swamp"),
            new Land("Taiga", "minecraft:taiga", "Land — Mountain Forest"),
            new Land("Tropical Island", "minecraft:jungle", "Land — Forest Island"),
            new Land("Tundra", "minecraft:snowy_plains", "Land — Island Plains"),
            new Land("Underground Sea", "minecraft:deep_dark", "Land — Island Swamp"),
            new Land("Volcanic Island", "minecraft:basalt_deltas", "Land — Island Mountain"));

    /** Chance per weather sample while standing in a land's biome. */
    public static final float FIND_CHANCE = 0.05F;

    /** The names of all findable lands. */
    public static Collection<String> names() {
        return LANDS.stream().map(Land::name).toList();
    }

    @SubscribeEvent static void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Sampled like the weather: once per WEATHER_EVERY of the player's own ticks; spectators
        // never find anything.
        if (sp.tickCount % WorldCards.WEATHER_EVERY != 0 || sp.isSpectator()) return;
        String biome = sp.level().getBiome(sp.blockPosition()).unwrapKey()
                .map(k -> k.identifier().toString()).orElse("");
        for (Land land : LANDS)
            if (land.biome().equals(biome)) find(sp, land);
    }

    /** Rolls for one land; true when it was found and given. */
    static boolean find(ServerPlayer sp, Land land) {
        long now = sp.level().getGameTime();
        Map<String, Long> found = sp.getData(ModAttachments.LAND_FINDS);
        if (!LandFinds.ready(found, land.name(), now)) return false;
        if (sp.getRandom().nextFloat() >= FIND_CHANCE * CardDropModifier.rate(sp.level(), sp.position())) return false;
        // Only a find is stamped, so a miss leaves the land open to the next sample.
        sp.setData(ModAttachments.LAND_FINDS, LandFinds.found(found, land.name(), now));
        ItemStack card = MTGBridge.buildCard(new CardInfo(land.name(), "", "", land.typeLine(),
                Set.of(), Map.of(), 0, "rare"));
        sp.sendOverlayMessage(Component.translatable("renbefen.card_drop.found", card.getHoverName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (!sp.getInventory().add(card)) sp.drop(card, false);    // full inventory -> on the floor
        Atlases.land(sp, land.name());
        return true;
    }
}
