/*
 * A global loot modifier that may add one random Secret Lair item to loot from the tables named in
 * its config. doApply checks, in order, that the table id matches, that a player did the last
 * damage when player_kill is set, and that a random roll falls under the chance. Only then does it
 * ask SecretLairs for a drop, add its stack to the loot, and tell the finding player in the action
 * bar.
 */
package com.renbefen.mc.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.item.SecretLairs;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/** Adds a random Secret Lair drop to matching loot tables at the configured chance. */
public final class SecretLairLootModifier extends LootModifier {
    /**
     * conditions and priority come from codecStart; tables and chance are required, and
     * player_kill defaults to false when it is absent.
     */
    public static final MapCodec<SecretLairLootModifier> CODEC = RecordCodecBuilder.mapCodec(
            inst -> codecStart(inst).and(inst.group(
                    Codec.STRING.listOf().fieldOf("tables")
                            .forGetter(m -> m.tables),
                    Codec.FLOAT.fieldOf("chance")
                            .forGetter(m -> m.chance),
                    Codec.BOOL.optionalFieldOf("player_kill", false)
                            .forGetter(m -> m.playerKill))
            ).apply(inst, SecretLairLootModifier::new));

    private final List<String> tables;
    private final float chance;
    private final boolean playerKill;

    public SecretLairLootModifier(LootItemCondition[] conditions, int priority,
                                  List<String> tables, float chance, boolean playerKill) {
        super(conditions, priority);
        this.tables = List.copyOf(tables);
        this.chance = chance;
        this.playerKill = playerKill;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // The id has the form namespace:path, so a prefix entry such as minecraft:chests/ matches
        // minecraft:chests/simple_dungeon.
        String id = context.getQueriedLootTableId().toString();
        // Entries ending in "/" match every table under that path.
        if (tables.stream().noneMatch(t -> t.endsWith("/") ? id.startsWith(t) : id.equals(t))) {
            return loot;
        }
        // Null when the parameter is absent or is not a ServerPlayer; either case counts as having
        // no finder.
        ServerPlayer finder = context.getOptionalParameter(LootContextParams.LAST_DAMAGE_PLAYER)
                instanceof ServerPlayer sp ? sp : null;
        if (playerKill && finder == null) {
            return loot;
        }
        // nextFloat returns a value in [0,1), so a chance of 0.1 adds an item about one time in
        // ten, 0 never adds one and 1 always does.
        if (context.getRandom().nextFloat() >= chance) {
            return loot;
        }
        // SecretLairs.random takes a java.util.Random, so one is seeded from the context's random;
        // with no drops loaded, nothing is added and no message is sent.
        SecretLairs.random(new Random(context.getRandom().nextLong())).ifPresent(drop -> {
            loot.add(SecretLairs.stack(drop));
            if (finder != null) {
                finder.sendOverlayMessage(
                        Component.translatable("renbefen.lair.found", drop.name())
                                .withStyle(ChatFormatting.GOLD));
            }
        });
        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
