/*
 * Liquid block that poisons and hurts living entities inside it. It does nothing on the client and
 * nothing to non-living entities.
 */
package com.renbefen.mc.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

public class NecrogenBlock extends LiquidBlock {
    static final float STING = 2.0f;

    public NecrogenBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier effects, boolean precise) {
        if (!(level instanceof ServerLevel sl) || !(entity instanceof net.minecraft.world.entity.LivingEntity living)) return;
        // Applies poison at amplifier 1 for 100 ticks, refreshed each time the entity is reported
        // inside, followed by STING magic damage.
        living.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.POISON, 100, 1));
        living.hurtServer(sl, level.damageSources().magic(), STING);
    }
}
