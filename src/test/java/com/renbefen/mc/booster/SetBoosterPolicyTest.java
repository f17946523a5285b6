/*
 * Checks how SetBoosterPolicy picks a booster set from the server config's allowed and blocked
 * lists and its weighting. It also checks the points that stamp an unstamped pack: an item entity
 * added to the level, a right-click, a player tick and the loot modifier. Finally it checks that
 * packs are kept out of the anvil. The expected codes rest on the shipped set list, and resetting
 * the config after each test stops one test's lists from reaching the next.
 */
package com.renbefen.mc.booster;

import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import static org.junit.jupiter.api.Assertions.*;

/** Runs on the shipped booster sets (data/renbefen/booster_sets/default.json): ktk and dom weigh 1, lea next to nothing. */
class SetBoosterPolicyTest {

    static ModHost host;

    @BeforeAll
    static void start() {
        host = ModHost.get();
    }

    @AfterEach
    void defaults() {
        RenbefenConfig.BOOSTER_ALLOWED_SETS.set(List.of());
        RenbefenConfig.BOOSTER_BLOCKED_SETS.set(List.of());
        RenbefenConfig.BOOSTER_WEIGHTING.set(RenbefenConfig.BoosterWeighting.PRICE);
    }

    @Test
    void unstampedPacksGetAnAllowedSetWhenDroppedUsedOrCarried() {
        // Entries are trimmed, lower-cased and blank ones ignored, so " KTK " allows ktk and ""
        // adds nothing.
        RenbefenConfig.BOOSTER_ALLOWED_SETS.set(List.of(" KTK ", ""));
        ItemEntity dropped = new ItemEntity(host.server.overworld(), 0, 64, 0, MTGBridge.unstampedBooster());
        host.server.overworld().addFreshEntity(dropped);
        // The stamp is applied when the entity is added, so it is already on the stack when the
        // entity is discarded.
        dropped.discard();
        assertEquals(Optional.of("ktk"), MTGBridge.boosterSet(dropped.getItem()));
        assertEquals("Khans of Tarkir Booster [KTK]", dropped.getItem().getHoverName().getString());

        ServerPlayer p = host.join();
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), MTGBridge.unstampedBooster());
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND));
        // The right-click event stamps the pack in the selected slot.
        assertEquals(Optional.of("ktk"), MTGBridge.boosterSet(p.getInventory().getSelectedItem()));

        // Slot 12 is not the selected slot, so only the tick handler's pass over the inventory can
        // stamp it.
        p.getInventory().setItem(12, MTGBridge.unstampedBooster());
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        assertEquals(Optional.of("ktk"), MTGBridge.boosterSet(p.getInventory().getItem(12)));
    }

    @Test
    void blockedSetsWinOverAllowedOnesAndUniformWeightingEvensThePool() {
        RenbefenConfig.BOOSTER_ALLOWED_SETS.set(List.of("ktk", "dom"));
        RenbefenConfig.BOOSTER_BLOCKED_SETS.set(List.of("KTK"));
        // The block list also ignores case, so blocking "KTK" leaves dom as the only choice.
        assertEquals("dom", SetBoosterPolicy.pick(new Random(1)).code());

        // lea weighs next to nothing by price, as much as ktk when uniform.
        RenbefenConfig.BOOSTER_ALLOWED_SETS.set(List.of("ktk", "lea"));
        RenbefenConfig.BOOSTER_BLOCKED_SETS.set(List.of());
        // With seed 2, 200 price-weighted picks never reach lea, while the same seed under uniform
        // weighting draws both sets.
        assertEquals(Set.of("ktk"), picks(new Random(2)));
        RenbefenConfig.BOOSTER_WEIGHTING.set(RenbefenConfig.BoosterWeighting.UNIFORM);
        assertEquals(Set.of("ktk", "lea"), picks(new Random(2)));
    }

    /**
     * Collects the distinct set codes of 200 picks from the given random.
     */
    static Set<String> picks(Random rng) {
        Set<String> codes = new HashSet<>();
        for (int i = 0; i < 200; i++) codes.add(SetBoosterPolicy.pick(rng).code());
        return codes;
    }

    @Test
    void aStampedPackKeepsItsSet() {
        RenbefenConfig.BOOSTER_ALLOWED_SETS.set(List.of("ktk"));
        ItemStack pack = MTGBridge.makeBooster(com.renbefen.mc.data.RenbefenData.boosters().find("dom").orElseThrow());
        // ensureSet returns false and leaves a stamped pack alone, even when its set is not on the
        // allowed list.
        assertFalse(SetBoosterPolicy.ensureSet(pack, RandomSource.create()));
        assertEquals(Optional.of("dom"), MTGBridge.boosterSet(pack));

        ItemStack diamond = new ItemStack(Items.DIAMOND);
        assertFalse(SetBoosterPolicy.ensureSet(diamond, RandomSource.create()));
        // A non-booster is not touched, and no custom data component is added to it.
        assertFalse(diamond.has(DataComponents.CUSTOM_DATA));
    }

    @Test
    void boostersFromLootAreStampedBeforeAnyonePicksThemUp() {
        RenbefenConfig.BOOSTER_ALLOWED_SETS.set(List.of("ktk"));
        var loot = new it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack>(List.of(MTGBridge.unstampedBooster(), new ItemStack(Items.DIAMOND)));
        var context = new net.minecraft.world.level.storage.loot.LootContext(host.server.overworld(), java.util.Map.of(),
                net.minecraft.resources.Identifier.withDefaultNamespace("chests/simple_dungeon"), 0, RandomSource.create());
        // The modifier has no conditions, so doApply runs on the list directly. The LootContext is
        // built by hand with no parameters.
        var out = new SetBoosterLootModifier(new net.minecraft.world.level.storage.loot.predicates.LootItemCondition[0], 0).doApply(loot, context);
        assertEquals(Optional.of("ktk"), MTGBridge.boosterSet(out.getFirst()));
        // The diamond passes through without custom data while the pack in front of it gets the
        // allowed set.
        assertFalse(out.get(1).has(DataComponents.CUSTOM_DATA));
    }

    @Test
    void boostersStayOutOfTheAnvil() {
        ServerPlayer p = host.join();
        AnvilUpdateEvent booster = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(MTGBridge.unstampedBooster(), p));
        // The event for a pack comes back canceled and the player gets the no_rename overlay
        // message.
        assertTrue(booster.isCanceled());
        assertEquals("renbefen.booster.no_rename", p.overlayMessages().getLast().getString());
        // A diamond's anvil event is left uncanceled.
        assertFalse(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(new ItemStack(Items.DIAMOND), p)).isCanceled());
    }
}
