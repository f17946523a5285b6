/*
 * Parses Secret Lair loot modifiers from JSON through their registered codec and applies them to
 * an empty loot list under a hand-built context with a fixed seed. A match yields one Secret Lair
 * item named after the drop, plus an overlay message to the player. The tables, chance and
 * player_kill fields decide whether anything drops at all.
 */
package com.renbefen.mc.loot;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.renbefen.host.ModHost;
import com.renbefen.mc.registry.ModItems;
import com.renbefen.mc.registry.ModLootModifiers;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.junit.jupiter.api.Test;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

import static org.junit.jupiter.api.Assertions.*;

class SecretLairLootModifierTest {

    static IGlobalLootModifier modifier(String json) {
        return ModLootModifiers.SECRET_LAIR.get().codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    static ObjectArrayList<ItemStack> roll(IGlobalLootModifier m, ServerPlayer p, String table, Map<LootContextParam<?>, Object> params) {
        // The context's level is the player's; the table id is what the tables list is matched
        // against.
        return m.apply(new ObjectArrayList<>(), new LootContext(p.level(), params, Identifier.parse(table), 0, RandomSource.create(5)));
    }

    @Test
    void aListedChestYieldsASecretLairAndTellsThePlayerWhoEarnedIt() {
        // data/renbefen/secret_lairs/drops.json holds one drop, Mountain, Go.
        ServerPlayer p = ModHost.get().join();
        var loot = roll(modifier("{\"tables\":[\"minecraft:chests/\"],\"chance\":1.0}"), p, "minecraft:chests/desert_pyramid",
                Map.of(LootContextParams.LAST_DAMAGE_PLAYER, p));
        assertEquals(1, loot.size());
        assertTrue(loot.getFirst().is(ModItems.SECRET_LAIR.get()));
        // The hover name reads "Secret Lair: " followed by the drop's name.
        assertEquals("Secret Lair: Mountain, Go", loot.getFirst().getHoverName().getString());
        // The overlay shows the translation key with the drop's name as its argument.
        assertEquals("renbefen.lair.found[Mountain, Go]", p.overlayMessages().getLast().getString());
    }

    @Test
    void nothingComesOffOtherTablesAtChanceZeroOrWithoutAKillerWhenOneIsAskedFor() {
        ServerPlayer p = ModHost.get().join();
        Map<LootContextParam<?>, Object> killer = Map.of(LootContextParams.LAST_DAMAGE_PLAYER, p);
        // A table outside the listed directory gives nothing.
        assertTrue(roll(modifier("{\"tables\":[\"minecraft:chests/\"],\"chance\":1.0}"), p, "minecraft:entities/zombie", killer).isEmpty());
        // The table is listed, but chance 0 never drops.
        assertTrue(roll(modifier("{\"tables\":[\"minecraft:chests/\"],\"chance\":0.0}"), p, "minecraft:chests/x", killer).isEmpty());
        var kill = modifier("{\"tables\":[\"minecraft:entities/\"],\"chance\":1.0,\"player_kill\":true}");
        // Unlike the card drop, a player as the killed entity isn't enough here: player_kill needs
        // LAST_DAMAGE_PLAYER.
        assertTrue(roll(kill, p, "minecraft:entities/zombie", Map.of(LootContextParams.THIS_ENTITY, p)).isEmpty());
        // With a last-damage player, the same roll drops one item.
        assertEquals(1, roll(kill, p, "minecraft:entities/zombie", killer).size());
    }
}
