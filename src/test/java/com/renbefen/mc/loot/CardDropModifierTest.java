/*
 * Parses card-drop loot modifiers from JSON through their registered codec and applies them to an
 * empty loot list under a hand-built loot context. This checks each rule without a real loot
 * table. The JSON fields steer the modifier: pool names the card pool, tables lists table ids,
 * chance and looting set the odds, and player_kill asks for a player. The rate test changes the
 * shared config values and restores them in finally, since other tests read the same settings.
 */
package com.renbefen.mc.loot;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.world.PhyrexiaDepth;
import com.renbefen.mc.core.world.PhyrexiaSpheres.Sphere;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.progress.Atlases;
import com.renbefen.mc.registry.ModEntities;
import com.renbefen.mc.registry.ModLootModifiers;
import com.renbefen.mc.world.PlaneGuard;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

import static org.junit.jupiter.api.Assertions.*;

class CardDropModifierTest {

    /** A global loot modifier file read through the codec its "type" names, as the loader does. */
    static IGlobalLootModifier modifier(String json) {
        return ModLootModifiers.CARD_DROP.get().codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    static List<String> cards(List<ItemStack> loot) {
        // Non-card stacks give no card info and drop out, so only card names remain.
        return loot.stream().flatMap(s -> MTGBridge.cardInfo(s).stream()).map(CardInfo::name).toList();
    }

    static ObjectArrayList<ItemStack> roll(IGlobalLootModifier m, ServerLevel level, String table, Map<LootContextParam<?>, Object> params) {
        // A fixed seed makes each roll repeat; the table id is what the modifier matches against
        // its tables list.
        return m.apply(new ObjectArrayList<>(), new LootContext(level, params, Identifier.parse(table), 0, RandomSource.create(7)));
    }

    @Test
    void aPlayersKillOnAListedTableAddsACardFromThePoolAndNotesTheMobInTheAtlas() {
        ServerPlayer p = ModHost.get().join();
        WanderingMage mage = ModEntities.WANDERING_MAGE.get().create(p.level(), EntitySpawnReason.EVENT);
        // The trailing slash lists a whole directory of tables.
        var m = modifier("{\"pool\":\"burn\",\"tables\":[\"minecraft:entities/\"],\"chance\":1.0,\"player_kill\":true}");
        var loot = roll(m, p.level(), "minecraft:entities/zombie",
                Map.of(LootContextParams.THIS_ENTITY, mage, LootContextParams.LAST_DAMAGE_PLAYER, p));
        assertEquals(List.of("Lightning Bolt"), cards(loot));
        assertTrue(p.overlayMessages().getLast().getString().startsWith("renbefen.card_drop.found"));
        // The atlas notes the killed entity's own type, the mage, not the zombie named by the
        // table.
        assertEquals(Map.of("renbefen:wandering_mage", 1), Atlases.of(p).mobs());
    }

    @Test
    void tablesMatchWholeOrByDirectoryAndAPlayerKillNeedsAPlayer() {
        ServerPlayer p = ModHost.get().join();
        var m = modifier("{\"pool\":\"burn\",\"tables\":[\"minecraft:chests/village/\",\"minecraft:gameplay/fishing\"],\"chance\":1.0,\"player_kill\":true}");
        // The player as the looted entity itself satisfies player_kill here.
        Map<LootContextParam<?>, Object> byPlayer = Map.of(LootContextParams.THIS_ENTITY, p);
        assertEquals(1, roll(m, p.level(), "minecraft:chests/village/forge", byPlayer).size());
        assertEquals(1, roll(m, p.level(), "minecraft:gameplay/fishing", byPlayer).size());
        // An entry without a trailing slash matches only that exact id, not tables under it.
        assertTrue(roll(m, p.level(), "minecraft:gameplay/fishing/junk", byPlayer).isEmpty());
        // The directory entry needs its slash, so the bare directory name does not match.
        assertTrue(roll(m, p.level(), "minecraft:chests/village", byPlayer).isEmpty());
        // With no entity at all, player_kill finds no player and nothing drops.
        assertTrue(roll(m, p.level(), "minecraft:gameplay/fishing", Map.of()).isEmpty());
    }

    @Test
    void theRateFollowsTheConfigAndThePlaneAndLootingAddsItsShare() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        ServerLevel overworld = host.server.overworld();
        try {
            RenbefenConfig.CARD_DROP_RATE.set(2.0);
            RenbefenConfig.RENBEFEN_LOOT_MULTIPLIER.set(3.0);
            assertEquals(2.0, CardDropModifier.rate(overworld, Vec3.ZERO));
            // Renbefen scales the config rate by its multiplier: 2 x 3 = 6.
            assertEquals(6.0, CardDropModifier.rate(host.level(PlaneGuard.RENBEFEN), Vec3.ZERO));
            ServerLevel phyrexia = host.level(PlaneGuard.NEW_PHYREXIA);
            assertEquals(2.0 * PhyrexiaDepth.lootMultiplier(Sphere.SEEDCORE),
                    CardDropModifier.rate(phyrexia, new Vec3(0, Sphere.SEEDCORE.bottom() + 0.5, 0)));
            // Without a position no depth applies, and the plain rate comes back.
            assertEquals(2.0, CardDropModifier.rate(phyrexia, null));

            RenbefenConfig.CARD_DROP_RATE.set(1.0);
            // With chance 0, only looting can make a card drop.
            var m = modifier("{\"pool\":\"burn\",\"tables\":[\"minecraft:entities/\"],\"chance\":0.0,\"looting\":1.0}");
            Map<LootContextParam<?>, Object> params = Map.of(LootContextParams.ATTACKING_ENTITY, p);
            Registry<Enchantment> enchantments = overworld.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            // Registers an Enchantment under the looting key when the registry lacks one, so the
            // weapon below can carry it.
            if (enchantments.get(Enchantments.LOOTING).isEmpty()) Registry.register(enchantments, Enchantments.LOOTING, new Enchantment());
            // The attacker holds nothing enchanted yet, so no card drops.
            assertTrue(roll(m, overworld, "minecraft:entities/zombie", params).isEmpty());
            ItemStack weapon = new ItemStack(Items.IRON_INGOT);
            weapon.enchant(enchantments.getOrThrow(Enchantments.LOOTING), 1);
            p.setItemSlot(EquipmentSlot.MAINHAND, weapon);
            assertEquals(List.of("Lightning Bolt"), cards(roll(m, overworld, "minecraft:entities/zombie", params)));
        } finally {
            // Put back to the values the other tests rely on, even when an assertion fails.
            RenbefenConfig.CARD_DROP_RATE.set(1.0);
            RenbefenConfig.RENBEFEN_LOOT_MULTIPLIER.set(3.0);
        }
    }
}
