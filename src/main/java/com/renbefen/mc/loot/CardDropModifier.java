/*
 * Adds a chance to drop a card from a named pool to matching loot tables. The chance is the base
 * chance plus luck, scaled by a drop rate that rate builds from the config and the dimension, plus
 * a Looting bonus for a living killer. On a hit, a card is picked from the pool through
 * RenbefenData and built by MTGBridge. The player who earned the find is told about the card, and
 * the dead mob is recorded for them. All tuning values come from the JSON through CODEC.
 */
package com.renbefen.mc.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.world.PhyrexiaDepth;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.progress.Atlases;
import com.renbefen.mc.world.PlaneGuard;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

import org.jspecify.annotations.Nullable;

/**
 * Rolls a chance when one of the listed loot tables is generated and, on success, appends a card
 * from a named {@code CardPool}. The chance scales with luck, the killer's Looting level and the
 * configured drop rate; all tuning rides in the JSON.
 */
public final class CardDropModifier extends LootModifier {

    /**
     * looting and luck default to 0 and player_kill defaults to false, so a minimal entry needs
     * only pool, tables and chance.
     */
    public static final MapCodec<CardDropModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst).and(
            inst.group(
                    Codec.STRING.fieldOf("pool").forGetter(m -> m.pool),
                    Codec.STRING.listOf().fieldOf("tables").forGetter(m -> m.tables),
                    Codec.FLOAT.fieldOf("chance").forGetter(m -> m.chance),
                    Codec.FLOAT.optionalFieldOf("looting", 0f).forGetter(m -> m.looting),
                    Codec.FLOAT.optionalFieldOf("luck", 0f).forGetter(m -> m.luck),
                    Codec.BOOL.optionalFieldOf("player_kill", false).forGetter(m -> m.playerKill)
            )).apply(inst, CardDropModifier::new));

    private final String pool;
    private final List<String> tables;
    private final float chance;
    private final float looting;
    private final float luck;
    private final boolean playerKill;

    public CardDropModifier(LootItemCondition[] conditions, int priority, String pool, List<String> tables,
                            float chance, float looting, float luck, boolean playerKill) {
        super(conditions, priority);
        this.pool = pool;
        // The list is copied into an immutable list, so later changes to the decoded list cannot
        // change the matching.
        this.tables = List.copyOf(tables);
        this.chance = chance;
        this.looting = looting;
        this.luck = luck;
        this.playerKill = playerKill;
    }

    /** The rate at this context, using its origin point when there is one. */
    private static double rate(LootContext context) {
        return rate(context.getLevel(), context.getOptionalParameter(LootContextParams.ORIGIN));
    }

    /**
     * The configured base rate is multiplied once for the dimension: for example, 1.0 × a
     * Renbefen multiplier of 2 gives 2.0. In New Phyrexia the factor depends on the sphere at the
     * floored y of the origin, and it is skipped when there is no origin point.
     */
    public static double rate(Level level, @Nullable Vec3 at) {
        try {
            double rate = RenbefenConfig.CARD_DROP_RATE.get();
            var dimension = level.dimension();
            if (dimension.equals(PlaneGuard.RENBEFEN))
                rate *= RenbefenConfig.RENBEFEN_LOOT_MULTIPLIER.get();
            if (dimension.equals(PlaneGuard.NEW_PHYREXIA) && at != null)
                rate *= PhyrexiaDepth.lootMultiplier(PhyrexiaSpheres.sphereAt((int) Math.floor(at.y)));
            return rate;
        } catch (IllegalStateException notLoaded) {
            return 1.0; // config not loaded: default rate
        }
    }

    /** Does any listed table id match this one? An id ending in "/" matches the whole directory. */
    boolean matches(String tableId) {
        // Ids are full resource strings, so an entry such as "minecraft:entities/" matches
        // "minecraft:entities/zombie" by prefix, while any other entry must match the id exactly.
        for (String t : tables)
            if (t.endsWith("/") ? tableId.startsWith(t) : tableId.equals(t)) return true;
        return false;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // Loot tables that are not listed pass through unchanged, before any random value is used.
        if (!matches(context.getQueriedLootTableId().toString())) return loot;
        ServerPlayer finder = finder(context);
        if (playerKill && finder == null) return loot; // no player involved: nothing
        // For example, chance 0.05, luck 0.01 and context luck 2 give 0.07, and with a rate of 1.5
        // that becomes 0.105.
        float p = (chance + luck * context.getLuck()) * (float) rate(context);
        Entity killer = context.getOptionalParameter(LootContextParams.ATTACKING_ENTITY);
        // The Looting bonus applies only when the JSON sets looting and the attacker is a living
        // entity.
        if (looting > 0f && killer instanceof LivingEntity le) {
            var lootingEnchant = context.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(net.minecraft.world.item.enchantment.Enchantments.LOOTING);
            // The bonus is looting × enchantment level × rate: 0.01 × 3 × 1.0 adds 0.03 to p.
            p += looting * EnchantmentHelper.getEnchantmentLevel(lootingEnchant, le) * (float) rate(context);
        }
        // nextFloat lies in [0, 1), so a p of 1 or more always drops a card and a p of 0 or less
        // never does.
        if (context.getRandom().nextFloat() >= p) return loot;
        // An unknown pool or an empty pick yields no card, so the loot is returned unchanged even
        // after a successful roll.
        drop(pool, new Random(context.getRandom().nextLong())).ifPresent(card -> {
            loot.add(card);
            if (finder != null) {
                finder.sendOverlayMessage(Component.translatable("renbefen.card_drop.found", card.getHoverName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                // Record the dead mob for the finder, unless the finder is the one who died.
                var dead = context.getOptionalParameter(LootContextParams.THIS_ENTITY);
                if (dead != null && dead != finder) Atlases.mob(finder, dead);
            }
        });
        return loot;
    }

    /** Roll a card from the named pool. */
    public static Optional<ItemStack> drop(String poolId, Random rng) {
        // The result is empty when the pool id is unknown or the pool's pick returns nothing.
        return RenbefenData.cardPool(poolId).flatMap(p -> p.pick(rng)).map(MTGBridge::buildCard);
    }

    /** Who earned the find: the player who last hurt the mob, else the looted player, else the attacking player, else no one. */
    private static ServerPlayer finder(LootContext context) {
        // The checks run in order of priority, so a player who did the last damage wins over a
        // looted or attacking player.
        if (context.getOptionalParameter(LootContextParams.LAST_DAMAGE_PLAYER) instanceof ServerPlayer p) return p;
        if (context.getOptionalParameter(LootContextParams.THIS_ENTITY) instanceof ServerPlayer p) return p;
        if (context.getOptionalParameter(LootContextParams.ATTACKING_ENTITY) instanceof ServerPlayer p) return p;
        return null;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
