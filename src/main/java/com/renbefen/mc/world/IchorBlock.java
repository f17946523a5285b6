/*
 * Acts only through two LiquidBlock overrides: contact effects run on the server once per Wither
 * lapse, and pickup yields nothing.
 */
package com.renbefen.mc.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

/** A liquid that withers and starves living entities other than enemies, and cannot be picked up. */
public class IchorBlock extends LiquidBlock {

    public IchorBlock(FlowingFluid fluid, Properties properties) {
        super(fluid, properties);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier effects, boolean precise) {
        if (level.isClientSide() || !(entity instanceof LivingEntity living) || entity instanceof Enemy) {
            return;
        }
        // Skipping while Wither is active keeps the effects from restarting every tick. An entity
        // that stays inside gets them again after the 100-tick Wither ends.
        if (living.hasEffect(MobEffects.WITHER)) {
            return;
        }
        living.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0));
        // Amplifier 1 is Hunger II, lasting 200 ticks, twice the Wither duration.
        living.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200, 1));
    }

    @Override
    public ItemStack pickupBlock(LivingEntity user, LevelAccessor level, BlockPos pos, BlockState state) {
        // Returning an empty stack without calling super leaves the liquid in place, so a bucket
        // gets nothing.
        return ItemStack.EMPTY;
    }
}
