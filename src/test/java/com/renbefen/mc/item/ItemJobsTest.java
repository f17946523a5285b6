/*
 * Tests item behaviour tied to game events on the shared ModHost server. It covers the guide and
 * journal given once to a new player, sealed cards and secret lairs opened into cards, the journal
 * taken from the death drops while the config makes death costly, wandering traders stocked with a
 * lair and a booster, a Skullclamp worn on the head turning into experience and dust at death, and
 * Lightning Greaves giving speed and haste. Events are posted straight to the NeoForge bus, so
 * their handlers run in the order the test posts them. Openings that finish later are polled while
 * the queued server tasks run.
 */
package com.renbefen.mc.item;

import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.registry.ModItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import static org.junit.jupiter.api.Assertions.*;

class ItemJobsTest {

    static ModHost host;

    @BeforeAll
    static void start() {
        host = ModHost.get();
    }

    /**
     * Totals the counts of item across all slots.
     */
    static int count(ServerPlayer p, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        }
        return n;
    }

    /**
     * Matches by prefix, so the message's arguments do not matter.
     */
    static boolean told(ServerPlayer p, String key) {
        return p.systemMessages().stream().anyMatch(m -> m.getString().startsWith(key));
    }

    @Test
    void aNewPlayerGetsTheGuideAndTheJournalOnce() {
        // Joining alone must hand out both books.
        ServerPlayer p = host.join();
        assertEquals(1, count(p, ModItems.GUIDE_BOOK.get()));
        assertEquals(1, count(p, ModItems.JOURNAL.get()));
        assertTrue(told(p, "renbefen.guide.given"));
        assertTrue(told(p, "renbefen.journal.given"));
        // Posting the login event again must not give the books a second time.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        assertEquals(1, count(p, ModItems.GUIDE_BOOK.get()));
        assertEquals(1, count(p, ModItems.JOURNAL.get()));
    }

    @Test
    void aSealedCardOpensIntoTheNamedCardOfItsPool() throws InterruptedException {
        ServerPlayer p = host.join();
        ItemStack sealed = sealed("burn", "Lightning Bolt");
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), sealed);
        assertEquals(InteractionResult.CONSUME, ModItems.SEALED_CARD.get().use(p.level(), p, InteractionHand.MAIN_HAND));
        // Polls up to five seconds, running the queued server tasks, until the sealed stack is
        // used up.
        for (int i = 0; i < 200 && !sealed.isEmpty(); i++) {
            Thread.sleep(25);
            host.server.runAllTasks();
        }
        assertTrue(sealed.isEmpty());
        assertTrue(p.overlayMessages().getLast().getString().startsWith("renbefen.card_drop.found[Lightning Bolt"));
        // The Lightning Bolt from the burn pool is the m10 printing.
        assertEquals("m10", MTGBridge.cardInfo(firstCard(p)).orElseThrow().set());

        ItemStack stray = sealed("burn", "No Such Card");
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), stray);
        // A name outside the pool fails and leaves the stack whole.
        assertEquals(InteractionResult.FAIL, ModItems.SEALED_CARD.get().use(p.level(), p, InteractionHand.MAIN_HAND));
        assertEquals("renbefen.sealed_card.unknown", p.overlayMessages().getLast().getString());
        assertEquals(1, stray.getCount());
    }

    /**
     * Builds a sealed card by writing pool and name into a compound stored under
     * SealedCardItem.KEY in the stack's custom data.
     */
    static ItemStack sealed(String pool, String name) {
        ItemStack s = new ItemStack(ModItems.SEALED_CARD.get());
        CustomData.update(DataComponents.CUSTOM_DATA, s, tag -> {
            CompoundTag card = new CompoundTag();
            card.putString("pool", pool);
            card.putString("name", name);
            tag.put(SealedCardItem.KEY, card);
        });
        return s;
    }

    /**
     * Returns the first card in slot order, or EMPTY when there is none.
     */
    static ItemStack firstCard(ServerPlayer p) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (MTGBridge.isCard(p.getInventory().getItem(i))) return p.getInventory().getItem(i);
        }
        return ItemStack.EMPTY;
    }

    @Test
    void aCostlyDeathKeepsTheJournalFromTheDropsAndIsToldAtRespawn() {
        ServerPlayer p = host.join();
        // The list must be mutable, because the drops handler removes the journal from it.
        List<ItemEntity> drops = new ArrayList<>(List.of(
                new ItemEntity(p.level(), 0, 64, 0, new ItemStack(ModItems.JOURNAL.get())),
                new ItemEntity(p.level(), 0, 64, 0, new ItemStack(Items.DIAMOND))));
        // Death, drops and respawn are posted in that order for the same player.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, p.level().damageSources().fall()));
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(p, drops));
        // The journal is gone from the drops; only the diamond remains.
        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().getItem().is(Items.DIAMOND));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
        assertTrue(told(p, "renbefen.journal.lost"));

        ServerPlayer q = host.join();
        try {
            // With the config off, the journal stays in the drops and no loss is reported at
            // respawn.
            RenbefenConfig.DEATH_COSTS_MISSION.set(false);
            List<ItemEntity> kept = new ArrayList<>(List.of(new ItemEntity(q.level(), 0, 64, 0, new ItemStack(ModItems.JOURNAL.get()))));
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(q, q.level().damageSources().fall()));
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(q, kept));
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(q, false));
            assertEquals(1, kept.size());
            assertFalse(told(q, "renbefen.journal.lost"));
        } finally {
            // Sets the flag back to true for later tests.
            RenbefenConfig.DEATH_COSTS_MISSION.set(true);
        }
    }

    @Test
    void aSecretLairOpensIntoItsFoiledDropAndTradersStockOne() throws InterruptedException {
        // data/renbefen/secret_lairs/drops.json: Mountain, Go, five Mountains, the last one foil.
        SecretLairs.Drop drop = SecretLairs.find("mountain_go").orElseThrow();
        ItemStack lair = SecretLairs.stack(drop);
        ServerPlayer p = host.join();
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), lair);
        assertEquals(InteractionResult.CONSUME, ModItems.SECRET_LAIR.get().use(p.level(), p, InteractionHand.MAIN_HAND));
        // Waits for the opened message, which arrives after the cards are delivered.
        for (int i = 0; i < 200 && !told(p, "renbefen.lair.opened"); i++) {
            Thread.sleep(25);
            host.server.runAllTasks();
        }
        assertTrue(told(p, "renbefen.lair.opened[Mountain, Go, 5]"));
        List<ItemStack> cards = new ArrayList<>();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (MTGBridge.isCard(p.getInventory().getItem(i))) cards.add(p.getInventory().getItem(i));
        }
        // Collector numbers 63 to 67 in slot order, with foil on the last one only.
        assertEquals(List.of("Mountain|63|false", "Mountain|64|false", "Mountain|65|false", "Mountain|66|false", "Mountain|67|true"), cards.stream()
                .map(c -> MTGBridge.cardInfo(c).orElseThrow().name() + "|" + MTGBridge.cardInfo(c).orElseThrow().collectorNumber() + "|" + MTGBridge.isFoil(c))
                .toList());

        // A lair stamped with no drop fails and reports an unknown lair.
        ItemStack stray = new ItemStack(ModItems.SECRET_LAIR.get());
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), stray);
        assertEquals(InteractionResult.FAIL, ModItems.SECRET_LAIR.get().use(p.level(), p, InteractionHand.MAIN_HAND));
        assertTrue(told(p, "renbefen.lair.unknown"));

        // A wandering trader is stocked once, on joining the level: a lair and a booster, for emeralds (not again when loaded).
        var trader = new net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader(null, p.level());
        p.level().addFreshEntity(trader);
        // Posts a second join event with the flag set; the two offers checked below must be the
        // only ones.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(trader, p.level(), true));
        // Discarding the trader leaves its offers readable on the object.
        trader.discard();
        assertEquals(2, trader.getOffers().size());
        // The first offer's cost count equals the lair's price.
        assertEquals(SecretLairs.price(drop), trader.getOffers().getFirst().cost().count());
        assertTrue(MTGBridge.boosterSet(trader.getOffers().getLast().result()).isPresent());
    }

    @Test
    void aSkullclampWornAtDeathBurstsIntoExperienceAndDust() {
        ServerPlayer p = host.join();
        // The far coordinates keep the orbs and drops apart from other tests.
        p.setPos(4100, 64, -4100);
        ItemStack helm = new ItemStack(Items.DIAMOND);
        // The diamond is tagged as forged from a Skullclamp card; the death handler reacts to that
        // tag in the head slot.
        helm.set(com.renbefen.mc.registry.ModDataComponents.FORGED_FROM.get(), net.minecraft.world.item.ItemStackTemplate.fromNonEmptyStack(
                MTGBridge.buildCard(new com.renbefen.mc.core.deck.CardInfo("Skullclamp", "dst", "140", "Artifact — Equipment",
                        java.util.Set.of(), java.util.Map.of(), 0, "uncommon"))));
        p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, helm);
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, p.level().damageSources().fall()));

        var around = p.getBoundingBox().inflate(2);
        var orbs = p.level().getEntitiesOfClass(net.minecraft.world.entity.ExperienceOrb.class, around);
        // Two experience orbs of 3 each.
        assertEquals(List.of(3, 3), orbs.stream().map(net.minecraft.world.entity.ExperienceOrb::getValue).toList());
        var dust = p.level().getEntitiesOfClass(ItemEntity.class, around);
        assertEquals(1, dust.size());
        // One stack of 2 dust, of the item Scriptorium.dustItem gives for C.
        assertEquals(2, dust.getFirst().getItem().getCount());
        assertTrue(dust.getFirst().getItem().is(com.renbefen.mc.crafting.Scriptorium.dustItem("C")));

        // Worn anywhere but on the head, it does nothing.
        ServerPlayer q = host.join();
        q.setPos(4200, 64, -4200);
        // A copy of the same tagged item, worn in the chest slot.
        q.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, helm.copy());
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(q, q.level().damageSources().fall()));
        assertTrue(q.level().getEntitiesOfClass(net.minecraft.world.entity.ExperienceOrb.class, q.getBoundingBox().inflate(2)).isEmpty());
    }

    @Test
    void lightningGreavesTakenAndPutOnHasteTheirWearerAndLapseSoonAfterTheyComeOff() {
        ServerPlayer p = host.join();
        host.take(p, "lightning_greaves", 1);
        // Using the greaves puts them on the feet.
        assertEquals(InteractionResult.SUCCESS, host.use(p));
        assertTrue(p.getItemBySlot(EquipmentSlot.FEET).is(ModItems.LIGHTNING_GREAVES.get()));
        // After one second worn, both effects are present.
        host.tick(20);
        assertTrue(p.hasEffect(MobEffects.SPEED) && p.hasEffect(MobEffects.HASTE));
        p.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        // 40 ticks after the greaves come off, speed remains; by 70 ticks both effects are gone,
        // so the lapse falls between the two.
        host.tick(40);
        assertTrue(p.hasEffect(MobEffects.SPEED));
        host.tick(30);
        assertFalse(p.hasEffect(MobEffects.SPEED) || p.hasEffect(MobEffects.HASTE));
    }
}
