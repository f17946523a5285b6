package com.renbefen.mc.world;

import com.renbefen.host.ModHost;
import com.renbefen.mc.registry.ModBlocks;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;

import static org.junit.jupiter.api.Assertions.*;

/** New Phyrexia's ichor, poured from its bucket and walked into, and Mirrodin's necrogen. */
class IchorTest {

    @Test
    void ichorPouredFromItsBucketWithersAndStarvesWhoeverStandsInIt() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        host.take(p, "ichor_bucket", 1);
        BlockPos ground = p.level().getHeightmapPos(Heightmap.Types.OCEAN_FLOOR, p.blockPosition().offset(2, 0, 0)).below();
        assertEquals(InteractionResult.SUCCESS, host.use(p, ground));
        assertTrue(p.level().getBlockState(ground.above()).is(ModBlocks.ICHOR.get()));
        assertTrue(p.getMainHandItem().is(Items.BUCKET));
        assertFalse(p.hasEffect(MobEffects.WITHER));
        host.walk(p, ground.getX() + 0.5, ground.getZ() + 0.5);
        assertTrue(p.hasEffect(MobEffects.WITHER) && p.hasEffect(MobEffects.HUNGER));
        // Wither hurts as it runs; once it ends, the ichor withers anew whoever still stands in it.
        var wither = p.getEffect(MobEffects.WITHER);
        host.tick(99);
        assertTrue(p.getHealth() < p.getMaxHealth());
        host.tick(2);
        assertTrue(p.hasEffect(MobEffects.WITHER));
        assertNotSame(wither, p.getEffect(MobEffects.WITHER));
    }

    @Test
    void necrogenStingsAZombieStandingInItAtTheGamesPace() {
        ServerLevel overworld = ModHost.get().server.overworld();
        BlockPos at = new BlockPos(9300, 63, 9100);
        overworld.setBlockAndUpdate(at, ModBlocks.NECROGEN.get().defaultBlockState());
        Monster zombie = EntityTypes.ZOMBIE.create(overworld, EntitySpawnReason.EVENT);
        zombie.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        zombie.setNoAi(true);
        overworld.addFreshEntity(zombie);
        ModHost.get().tp(ModHost.get().join(), overworld, 9300, 9110);   // a player near, in whose chunks mobs tick
        // A second: stung on its first tick in it, and again once its cooldown has run half its 20 ticks.
        ModHost.get().tick(20);
        assertEquals(16f, zombie.getHealth());
        zombie.discard();
    }
}
