/*
 * Tests booster items on the shared ModHost server. It covers stamping packs and boxes with a set
 * and kind, naming them from the booster set data, opening boxes into packs and packs into cards,
 * and refusing to open an unstamped stack, an unknown set, a stack used while the card engine is
 * not ready, or a pack without room for its cards. Opening finishes on the server thread after use
 * returns, so the tests poll with await, which drains the queued server tasks. Tests that change
 * the Forge engine state or system properties save the old values first and restore them in
 * finally.
 */
package com.renbefen.mc.item;

import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterKind;
import com.renbefen.mc.engine.forge.ForgeRes;
import com.renbefen.mc.engine.forge.ForgeRuntime;
import com.renbefen.mc.registry.ModItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class BoosterItemsTest {

    /**
     * Set once before all tests; holding and await both use it.
     */
    static ModHost host;

    @BeforeAll
    static void start() {
        host = ModHost.get();
    }

    /** A fresh player with an empty inventory holding {@code held}. */
    static ServerPlayer holding(ItemStack held) {
        ServerPlayer p = host.join();
        // Clears every slot, so that counts see only what opening adds.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.getInventory().setItem(i, ItemStack.EMPTY);
        // The held stack object itself goes into the selected slot, so tests can watch that same
        // object shrink to empty.
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), held);
        return p;
    }

    /** Opening hands its contents out on the server thread, after the use returns. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, and runs the queued server tasks
        // each round so that delivery can happen.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            host.server.runAllTasks();
        }
        // Fails if the condition never held within the limit.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Sums the stack sizes, not the number of slots, over every non-empty slot that which accepts.
     */
    static int count(ServerPlayer p, java.util.function.Predicate<ItemStack> which) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (!s.isEmpty() && which.test(s)) n += s.getCount();
        }
        return n;
    }

    @Test
    void aSealedBoxOpensIntoItsPerBoxPacks() throws InterruptedException {
        // TSX is named in no booster data, so its name shows the code where ELD's shows the full
        // set name.
        ItemStack box = Boosters.box("tsx", BoosterKind.SET);
        assertEquals("TSX Set Booster Box [TSX]", box.getHoverName().getString());
        ServerPlayer p = holding(box);

        // CONSUME comes back at once; the packs arrive later on the server thread.
        assertEquals(InteractionResult.CONSUME, ModItems.BOOSTER_BOX.get().use(p.level(), p, InteractionHand.MAIN_HAND));
        await(box::isEmpty);
        // The box must yield exactly SET's perBox count of special boosters.
        await(() -> count(p, s -> s.is(ModItems.SPECIAL_BOOSTER.get())) == BoosterKind.SET.perBox);
        ItemStack pack = p.getInventory().getItem(0);
        // Each pack carries its set and kind as two strings under renbefen_booster.
        assertArrayEquals(new String[]{"tsx", "set"}, Boosters.read(pack, "renbefen_booster").orElseThrow());
        // The message carries 30, matching the pack count awaited above, so perBox for SET is 30.
        assertEquals("renbefen.booster.box_opened[30, Set Booster]", p.systemMessages().getLast().getString());
    }

    @Test
    void aDraftPackOpensIntoCardsOfItsSet() {
        ItemStack draft = Boosters.pack("dom", BoosterKind.DRAFT);
        ServerPlayer p = holding(draft);
        // A draft pack opens at once, unlike the special items: the stack is already empty on the
        // next line.
        assertEquals(InteractionResult.CONSUME, host.use(p));
        assertTrue(draft.isEmpty());
        // A draft pack gives 15 cards, every one of set dom.
        assertEquals(15, count(p, s -> MTGBridge.cardInfo(s).map(c -> c.set().equals("dom")).orElse(false)));
    }

    @Test
    void draftPacksAreCardLayerBoostersAndOtherKindsSpecialOnes() throws InterruptedException {
        // The code given in upper case is read back in lower case.
        ItemStack draft = Boosters.pack("TSX", BoosterKind.DRAFT);
        assertTrue(MTGBridge.isBooster(draft));
        assertEquals(Optional.of("tsx"), MTGBridge.boosterSet(draft));

        ItemStack collector = Boosters.pack("tsx", BoosterKind.COLLECTOR);
        // MTGBridge counts only draft packs as boosters; a collector pack is a special booster.
        assertFalse(MTGBridge.isBooster(collector));
        assertEquals("TSX Collector Booster [TSX]", collector.getHoverName().getString());
        // The stored kind string maps back to the enum through BoosterKind.of.
        assertEquals(BoosterKind.COLLECTOR, BoosterKind.of(Boosters.read(collector, "renbefen_booster").orElseThrow()[1]));
        // A set no booster data names makes draft boosters only.
        assertEquals(List.of(BoosterKind.DRAFT), Boosters.kinds("tsx"));

        // An unstamped box opens into nothing and stays.
        ItemStack blank = new ItemStack(ModItems.BOOSTER_BOX.get());
        ServerPlayer p = holding(blank);
        // An unstamped box fails; the sleep gives any queued work a chance to run before the check
        // that the count is still 1.
        assertEquals(InteractionResult.FAIL, ModItems.BOOSTER_BOX.get().use(p.level(), p, InteractionHand.MAIN_HAND));
        Thread.sleep(100);
        assertEquals(1, blank.getCount());
    }

    @Test
    void theBundledSetsNameTheKindsAndPicturesOfTheirProducts() {
        // data/renbefen/booster_sets/default.json: ELD sells draft and collector boosters, KTK has no
        // prices and so draft boosters only; no set has pictures of its own.
        assertEquals(List.of(BoosterKind.DRAFT, BoosterKind.COLLECTOR), Boosters.kinds("eld"));
        assertEquals(List.of(BoosterKind.DRAFT), Boosters.kinds("KTK"));

        ItemStack collector = Boosters.pack("eld", BoosterKind.COLLECTOR);
        assertEquals("Throne of Eldraine Collector Booster [ELD]", collector.getHoverName().getString());
        // With no item model component, the pack and the box keep the default pictures.
        assertFalse(collector.has(DataComponents.ITEM_MODEL));
        assertFalse(Boosters.box("eld", BoosterKind.COLLECTOR).has(DataComponents.ITEM_MODEL));
        assertEquals("Throne of Eldraine Collector Booster Box [ELD]", Boosters.box("eld", BoosterKind.COLLECTOR).getHoverName().getString());
        assertEquals("Throne of Eldraine Booster [ELD]", Boosters.pack("eld", BoosterKind.DRAFT).getHoverName().getString());
    }

    @Test
    void aSpecialBoosterOpensIntoAForgePackOfRealCards() throws Exception {
        ForgeRuntime.State before;
        try {
            // Loading the engine's resources may throw here; the test is then skipped rather than
            // failed.
            before = ForgeRes.load();
        } catch (RuntimeException cannot) {
            assumeTrue(false, "the Forge stand-in can't be made ready: " + cannot);
            // Not reached after the failed assumption, but Java's definite-assignment rules need
            // it before before can be read later.
            return;
        }
        try {
            // The assertions on set tst show that the loaded engine data knows this set.
            ItemStack booster = Boosters.pack("tst", BoosterKind.PLAY);
            ServerPlayer p = holding(booster);
            assertEquals(InteractionResult.CONSUME, ModItems.SPECIAL_BOOSTER.get().use(p.level(), p, InteractionHand.MAIN_HAND));
            await(booster::isEmpty);
            // The opened message comes last, so the test waits for it before counting cards.
            await(() -> p.systemMessages().getLast().getString().startsWith("renbefen.booster.opened"));
            // A play booster: 7 commons, 3 uncommons, a rare, two of any rarity (one foil) and a land.
            assertEquals(14, count(p, MTGBridge::isCard));
            assertEquals(14, count(p, s -> MTGBridge.isCard(s) && "tst".equals(MTGBridge.cardInfo(s).orElseThrow().set())));
            assertTrue(count(p, MTGBridge::isFoil) >= 1);
            // The message lists the kind, the card count, then the card names, among which is a
            // Test Rare or Test Mythic.
            assertTrue(p.systemMessages().getLast().getString().matches(
                    "renbefen\\.booster\\.opened\\[Play Booster, 14, .*Test (Rare|Mythic).*]"));

            // A set the engine doesn't know keeps its booster.
            ItemStack unknown = Boosters.pack("zzz", BoosterKind.PLAY);
            ServerPlayer q = holding(unknown);
            assertEquals(InteractionResult.FAIL, ModItems.SPECIAL_BOOSTER.get().use(q.level(), q, InteractionHand.MAIN_HAND));
            assertEquals("renbefen.booster.unknown_set[zzz]", q.systemMessages().getLast().getString());

            // Before the card data is loaded, nothing opens.
            ForgeRes.set(ForgeRuntime.State.NOT_STARTED);
            assertEquals(InteractionResult.FAIL, ModItems.SPECIAL_BOOSTER.get().use(q.level(), q, InteractionHand.MAIN_HAND));
            assertEquals("renbefen.booster.loading", q.systemMessages().getLast().getString());
            // Neither failure used up the unknown pack.
            assertEquals(1, unknown.getCount());
        } finally {
            ForgeRes.restore(before);
        }
    }

    @Test
    void aBoosterNeedsRoomForItsCardsOutsideCreative() {
        ItemStack pack = MTGBridge.unstampedBooster();
        ServerPlayer p = holding(pack);
        for (int i = 1; i <= 21; i++) p.getInventory().setItem(i, new ItemStack(net.minecraft.world.item.Items.DIAMOND));
        // 36 slots: the pack and 21 diamonds leave 14 free, one short of a pack's 15 cards.
        var use = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND));
        assertTrue(use.isCanceled());
        // The arguments are 15 cards needed and 14 slots free.
        assertEquals("renbefen.pack.no_room[15, 14]", p.overlayMessages().getLast().getString());

        // Freeing one slot leaves 15 free, which is enough.
        p.getInventory().setItem(21, ItemStack.EMPTY);
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND)).isCanceled());
        p.getInventory().setItem(21, new ItemStack(net.minecraft.world.item.Items.DIAMOND));
        // In creative (instabuild) the check is skipped, even with the inventory full again.
        p.getAbilities().instabuild = true;
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND)).isCanceled());
    }

    @Test
    void aSpecialBoostersCardsCarryThePrintingIdsTheCardApiResolves() throws Exception {
        // The engine boots on the res folder the host's card API answers from.
        ForgeRuntime.State before = ForgeRes.set(ForgeRuntime.State.NOT_STARTED);
        // setProperty returns the previous value, which is kept for restoring afterwards.
        String res = System.setProperty("renbefen.forgeRes", "stubs/forge-res");
        ItemStack booster = Boosters.pack("m19", BoosterKind.PLAY);
        ServerPlayer p = holding(booster);
        // Clears the offline flag and keeps its previous value.
        String offline = System.clearProperty("renbefen.offline");
        try {
            assertEquals(ForgeRuntime.State.READY, ForgeRuntime.loadNow(java.nio.file.Files.createTempDirectory("renbefen-forge")));
            assertEquals(InteractionResult.CONSUME, ModItems.SPECIAL_BOOSTER.get().use(p.level(), p, InteractionHand.MAIN_HAND));
            await(() -> p.systemMessages().getLast().getString().startsWith("renbefen.booster.opened"));
            // A UUID in its usual hyphenated text form is 36 characters long.
            assertEquals(14, count(p, s -> MTGBridge.isCard(s) && MTGBridge.cardInfo(s).orElseThrow().scryfallId().length() == 36));
        } finally {
            // Puts each property back exactly as it was, clearing one that was unset.
            if (res == null) System.clearProperty("renbefen.forgeRes");
            else System.setProperty("renbefen.forgeRes", res);
            if (offline != null) System.setProperty("renbefen.offline", offline);
            ForgeRes.restore(before);
        }
    }
}
