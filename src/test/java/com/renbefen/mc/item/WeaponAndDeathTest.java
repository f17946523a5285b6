/*
 * Plays the relics through the running host as a player would: it hatches a zombie with an egg,
 * strikes it with the held Jitte until the weapon breaks, and dies with an Ozolith before walking
 * back to collect it. Minecraft itself routes the hits, the breakage and the death to the mod, so
 * the checks fall on the mob's health, the weapon's damage and charges, and the player's level.
 */
package com.renbefen.mc.item;

import com.renbefen.host.ModHost;
import com.renbefen.mc.registry.ModItems;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

import static org.junit.jupiter.api.Assertions.*;

/** The relics and the Jitte where Minecraft drives them, through the host: hits with the held weapon, a weapon that breaks, a player who dies. */
class WeaponAndDeathTest {

    private final ModHost host = ModHost.get();

    @Test
    void umezawasJitteChargesOnAHitAndTheReitoLanternRestoresItWhenTheHitBreaksIt() throws Exception {
        ServerPlayer p = host.join();
        // A spot of its own, away from the other tests' coordinates.
        host.tp(p, host.server.overworld(), 7300, 0);
        host.take(p, "reito_lantern", 1);
        host.take(p, "minecraft:zombie_spawn_egg", 1);
        // The ocean-floor height one block east, minus one, is the top solid block there; the egg
        // is used on it to hatch the zombie.
        BlockPos floor = p.level().getHeightmapPos(Heightmap.Types.OCEAN_FLOOR, p.blockPosition().offset(1, 0, 0)).below();
        assertEquals(InteractionResult.SUCCESS, host.use(p, floor));
        host.take(p, "umezawas_jitte", 1);
        ItemStack jitte = p.getMainHandItem();
        // Two points of durability are left: the first hit takes one, and the second breaks it.
        jitte.setDamageValue(jitte.getMaxDamage() - 2);
        p.experienceLevel = 5;

        Mob zombie = host.attack(p);
        assertEquals(14f, zombie.getHealth());                       // the player's 1 and the Jitte's 5
        assertEquals(2, UmezawasJitteItem.charges(jitte));
        assertEquals(jitte.getMaxDamage() - 1, jitte.getDamageValue());
        host.attack(p);                                              // its last point: it breaks
        assertTrue(p.getMainHandItem().isEmpty());
        // Five levels down to two: the lantern took three for the broken Jitte.
        assertEquals(2, p.experienceLevel);
        host.tick(1);
        // Found by item, because the restored Jitte need not land back in the hand it left.
        ItemStack back = p.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(ModItems.UMEZAWAS_JITTE.get())).findFirst().orElseThrow();
        assertEquals(0, back.getDamageValue());
        // The charges from both hits survive the breaking and restoring.
        assertEquals(UmezawasJitteItem.CHARGES_PER_HIT * 2, UmezawasJitteItem.charges(back));
    }

    @Test
    void aCarriedOzolithBanksTheExperienceOfAKilledPlayerWhoPicksItUpWhereTheyDiedAndUsesIt() throws Exception {
        ServerPlayer p = host.join();
        String name = p.getName().getString();
        host.tp(p, host.server.overworld(), 9, 9);                  // it dies near the world's spawn
        // The death spot, where the dropped items will lie.
        double x = p.getX(), z = p.getZ();
        host.take(p, "the_ozolith", 1);
        // Each command is expected to report one success.
        assertEquals(1, host.type(p, true, "xp add " + name + " 5 levels"));
        assertEquals(1, host.type(p, true, "kill"));
        assertEquals(0, p.experienceLevel);
        // Full health and an empty inventory show the player has respawned with everything
        // dropped.
        assertEquals(p.getMaxHealth(), p.getHealth());
        assertTrue(p.getInventory().getNonEquipmentItems().stream().allMatch(ItemStack::isEmpty));

        host.walk(p, x, z);                                          // back where the drops lie
        // Non-equipment items are the inventory's first slots, so this index is also the slot
        // number used below.
        int slot = p.getInventory().getNonEquipmentItems().stream().map(s -> s.getItem()).toList().indexOf(ModItems.THE_OZOLITH.get());
        assertTrue(RelicItem.counters(p.getInventory().getItem(slot)) > 0);
        p.getInventory().setSelectedSlot(slot);
        assertEquals(InteractionResult.SUCCESS, host.use(p));
        assertEquals(5, p.experienceLevel);
    }
}
