/*
 * Checks that the set-boosters loot modifier, decoded from an empty JSON object, stamps a booster
 * that starts with no set. The set it stamps must be one the loaded booster data can find. The
 * modifier runs against a real overworld loot context with a fixed random seed.
 */
package com.renbefen.mc.loot;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModLootModifiers;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.junit.jupiter.api.Test;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

import static org.junit.jupiter.api.Assertions.*;

class SetBoosterLootModifierTest {

    @Test
    void aBoosterInGeneratedLootIsStampedWithALoadedSet() {
        // The modifier is built the way data files build it, through its registered codec, so an
        // empty object must decode with every field defaulted.
        var m = ModLootModifiers.SET_BOOSTERS.get().codec().parse(JsonOps.INSTANCE, JsonParser.parseString("{}")).getOrThrow();
        ItemStack booster = MTGBridge.unstampedBooster();
        assertTrue(MTGBridge.boosterSet(booster).isEmpty());
        var loot = new ObjectArrayList<ItemStack>();
        loot.add(booster);
        // Seed 3 makes the roll repeatable; the chest id is only a label for the context.
        m.apply(loot, new LootContext(ModHost.get().server.overworld(), Map.of(), Identifier.parse("minecraft:chests/test"), 0, RandomSource.create(3)));
        String set = MTGBridge.boosterSet(booster).orElseThrow();
        // Passing requires a set name that resolves in the loaded booster table, not just any
        // string.
        assertTrue(RenbefenData.boosters().find(set).isPresent());
    }
}
