/*
 * Drives the relic items by posting NeoForge events straight onto the bus and calling their static
 * helpers. It then checks the stacks' stored counts and the player's experience, health and
 * messages. Each test starts from fresh(), a newly joined player with every slot emptied, so the
 * handlers can find only the item that test places. The Ozolith tests pair a death with a later
 * use. The Reito Lantern test needs a breakage statistic, then the destroy event, then a server
 * tick before the tool comes back.
 */
package com.renbefen.mc.item;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.progress.Experience;
import com.renbefen.mc.registry.ModDataComponents;
import com.renbefen.mc.registry.ModItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.StatAwardEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import static org.junit.jupiter.api.Assertions.*;

class RelicItemTest {

    static ModHost host;

    @BeforeAll
    static void start() {
        host = ModHost.get();
    }

    static ServerPlayer fresh() {
        ServerPlayer p = host.join();
        // Empties every slot so the only relic the handlers can see is the one each test places.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.getInventory().setItem(i, ItemStack.EMPTY);
        return p;
    }

    @Test
    void theOzolithBanksTheExperienceOfItsCarriersDeathAndPaysItBack() {
        ServerPlayer p = fresh();
        ItemStack ozolith = new ItemStack(ModItems.THE_OZOLITH.get());
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), ozolith);
        p.experienceLevel = 5;
        p.experienceProgress = 0.5f;
        // The experience held at level 5, half way to 6, cut to a whole number so it compares with
        // the banked count and later with totalExperience.
        int points = (int) Experience.points(5, 0.5f);

        NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, p.level().damageSources().fall()));
        assertEquals(points, RelicItem.counters(ozolith));
        assertEquals(0, p.experienceLevel);
        assertEquals(0f, p.experienceProgress);

        // This works from the main hand because the Ozolith was put in the selected slot above.
        // Using it should empty the bank and give every point back, landing on level 5 again.
        assertEquals(InteractionResult.SUCCESS, ModItems.THE_OZOLITH.get().use(p.level(), p, InteractionHand.MAIN_HAND));
        assertEquals(0, RelicItem.counters(ozolith));
        assertEquals(points, p.totalExperience);
        assertEquals(5, p.experienceLevel);
    }

    @Test
    void nothingIsBankedWithoutAnOzolithOrExperienceAndTheBankNeverWraps() {
        ServerPlayer p = fresh();
        p.experienceLevel = 3;
        // With no Ozolith anywhere, nothing is banked and the level is left alone.
        assertEquals(0, RelicItem.keepExperience(p));
        assertEquals(3, p.experienceLevel);

        ItemStack ozolith = new ItemStack(ModItems.THE_OZOLITH.get());
        p.getInventory().setItem(20, ozolith);
        p.experienceLevel = 0;
        assertEquals(0, RelicItem.keepExperience(p));
        // Zero experience banks nothing, and the stack doesn't even gain the charges component.
        assertFalse(ozolith.has(ModDataComponents.CHARGES.get()));

        // This leaves only ten points of headroom. The bank is expected to stop at
        // Integer.MAX_VALUE rather than wrap, while keepExperience still reports the full amount
        // it took.
        ozolith.set(ModDataComponents.CHARGES.get(), Integer.MAX_VALUE - 10);
        p.experienceLevel = 2;
        assertEquals(Experience.points(2, 0f), RelicItem.keepExperience(p));
        assertEquals(Integer.MAX_VALUE, RelicItem.counters(ozolith));
    }

    @Test
    void theReitoLanternRestoresAToolBrokenThisTickForThreeLevels() {
        ServerPlayer p = fresh();
        p.getInventory().setItem(30, new ItemStack(ModItems.REITO_LANTERN.get()));
        ItemStack sword = new ItemStack(ModItems.SWORD_OF_FIRE_AND_ICE.get());
        sword.setDamageValue(sword.getMaxDamage());
        p.experienceLevel = 5;

        // The breakage statistic comes first, then the destroy event; three of the five levels are
        // taken at once.
        NeoForge.EVENT_BUS.post(new StatAwardEvent(p, Stats.ITEM_BROKEN.get(sword.getItem()), 1));
        NeoForge.EVENT_BUS.post(new PlayerDestroyItemEvent(p, sword, InteractionHand.MAIN_HAND));
        assertEquals(2, p.experienceLevel);
        // The tool only reappears at the end of the server tick, in slot 0 and fully repaired.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(host.server));
        ItemStack back = p.getInventory().getItem(0);
        assertTrue(back.is(ModItems.SWORD_OF_FIRE_AND_ICE.get()));
        assertEquals(0, back.getDamageValue());
        assertTrue(p.systemMessages().getLast().getString().startsWith("renbefen.relic.relit"));

        // Two levels short, the tool stays broken; nor does a breakage the statistic never told of.
        p.getInventory().setItem(0, ItemStack.EMPTY);
        NeoForge.EVENT_BUS.post(new StatAwardEvent(p, Stats.ITEM_BROKEN.get(sword.getItem()), 1));
        // At two levels the relight fails and no level is taken.
        assertFalse(RelicItem.relight(p, sword, InteractionHand.MAIN_HAND));
        assertEquals(2, p.experienceLevel);
        p.experienceLevel = 9;
        // Nine levels could pay, yet relight is still refused for this sword, so having the levels
        // alone doesn't bring a broken tool back.
        assertFalse(RelicItem.relight(p, sword, InteractionHand.MAIN_HAND));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(host.server));
        // Slot 0 is still empty after the tick, so nothing was restored.
        assertTrue(p.getInventory().getItem(0).isEmpty());
    }

    @Test
    void umezawasJitteChargesOnHitsUpToEightAndSpendsOneToHeal() {
        ServerPlayer p = fresh();
        ItemStack jitte = new ItemStack(ModItems.UMEZAWAS_JITTE.get());
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), jitte);
        ServerPlayer target = host.join();
        // Five hits are more than enough to fill the Jitte; the count is expected to stop at
        // MAX_CHARGES.
        for (int i = 0; i < 5; i++) ModItems.UMEZAWAS_JITTE.get().postHurtEnemy(jitte, target, p);
        assertEquals(UmezawasJitteItem.MAX_CHARGES, UmezawasJitteItem.charges(jitte));

        // At full health the Jitte passes and keeps its charges.
        assertEquals(InteractionResult.PASS, ModItems.UMEZAWAS_JITTE.get().use(p.level(), p, InteractionHand.MAIN_HAND));
        p.setHealth(p.getMaxHealth() - 5);
        assertEquals(InteractionResult.SUCCESS, ModItems.UMEZAWAS_JITTE.get().use(p.level(), p, InteractionHand.MAIN_HAND));
        // From five below max to three below: one charge heals 2 health.
        assertEquals(p.getMaxHealth() - 3, p.getHealth());
        assertEquals(UmezawasJitteItem.MAX_CHARGES - 1, UmezawasJitteItem.charges(jitte));
    }
}
