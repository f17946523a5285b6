/*
 * Passes every stack a loot roll generates to SetBoosterPolicy.ensureSet, with the loot context's
 * random source, then hands the same list back. CODEC builds the modifier from data, and codec()
 * returns it.
 */
package com.renbefen.mc.booster;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/** Gives the boosters that loot generates their set, through {@link SetBoosterPolicy}, before anyone picks them up. */
public final class SetBoosterLootModifier extends LootModifier {
    /**
     * codecStart reads only the conditions and priority every loot modifier carries, so those two
     * are all the constructor takes.
     */
    public static final MapCodec<SetBoosterLootModifier> CODEC = RecordCodecBuilder.mapCodec(
            inst -> codecStart(inst).apply(inst, SetBoosterLootModifier::new));

    public SetBoosterLootModifier(LootItemCondition[] conditions, int priority) {
        super(conditions, priority);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // Each stack is changed in place; the list itself keeps its size and order.
        for (ItemStack stack : loot) SetBoosterPolicy.ensureSet(stack, context.getRandom());
        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
