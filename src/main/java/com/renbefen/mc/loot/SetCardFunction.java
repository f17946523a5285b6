/*
 * Replaces the rolled loot stack with a card item. A named card is looked up and built first, and
 * only when that yields nothing is a card drawn from the named pool. If neither produces a card,
 * the incoming stack passes through unchanged, so an unknown id falls back to the table's own
 * item.
 */
package com.renbefen.mc.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.data.RenbefenData;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public final class SetCardFunction extends LootItemConditionalFunction {

    /**
     * Both fields are optional in the data, so an entry may give a card, a pool, both or neither,
     * alongside the usual condition list from commonFields.
     */
    public static final MapCodec<SetCardFunction> CODEC =
            RecordCodecBuilder.mapCodec(i -> commonFields(i)
                    .and(i.group(
                            Codec.STRING.optionalFieldOf("card").forGetter(f -> f.card),
                            Codec.STRING.optionalFieldOf("pool").forGetter(f -> f.pool)))
                    .apply(i, SetCardFunction::new));

    /** A specific card to build, or else a pool (CardDropModifier) to draw one from. */
    private final Optional<String> card;
    private final Optional<String> pool;

    SetCardFunction(List<LootItemCondition> conditions, Optional<String> card, Optional<String> pool) {
        super(conditions);
        this.card = card;
        this.pool = pool;
    }

    @Override
    public MapCodec<SetCardFunction> codec() {
        return CODEC;
    }

    @Override
    protected ItemStack run(ItemStack stack, LootContext ctx) {
        Optional<ItemStack> made = card.flatMap(RenbefenData::findCard).map(MTGBridge::buildCard);
        if (made.isEmpty() && pool.isPresent()) {
            // The java.util.Random is seeded from the loot context's random, so the pool draw
            // follows that context's random sequence.
            made = CardDropModifier.drop(pool.get(), new Random(ctx.getRandom().nextLong()));
        }
        return made.orElse(stack);
    }
}
