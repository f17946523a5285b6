/*
 * Drives the started mod through the shared HOST and checks what the client shows, draws and sends
 * in reply to server-side actions. Most tests get a player from holding(), which calls fresh()
 * before HOST.play() and then puts the given stack in the main hand. They then act through
 * HOST.use, interact, key, click, type or tick. The results are read from the open screen, the
 * text lines of HOST.frame, and the payloads sent to the player or by the client. The Minecraft
 * instance, the server levels and the static PRE list outlive each test, so tests undo their
 * blocks, entities and settings in finally blocks or end with fresh().
 */
package com.renbefen.mc.client;

import com.renbefen.mc.PlayerPrefs;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.client.guide.GuideBookScreen;
import com.renbefen.mc.client.planes.PlanarMapScreen;
import com.renbefen.mc.client.scriptorium.ScriptoriumScreen;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.net.DuelPayloads;
import com.renbefen.mc.net.GuidePayloads;
import com.renbefen.mc.net.JournalPayloads;
import com.renbefen.mc.net.ScriptoriumPayloads;
import com.renbefen.mc.net.WorldEventPayload;
import com.renbefen.mc.registry.ModBlocks;
import com.renbefen.mc.registry.ModDataComponents;
import com.renbefen.mc.registry.ModItems;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.world.PlaneGuard;
import com.renbefen.mc.world.planes.Caravans;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

/** The client's part of the host: both sides of a use, the client's level, the frame, keys, clicks, typing and config. */
class ClientHostTest {

    /** Whether the screen was still open when ScreenEvent.KeyPressed.Pre came, for each key. */
    static final List<Boolean> PRE = new ArrayList<>();

    static {
        // Registered once, when the class loads, so it sees every key press for the rest of the
        // run. For each one it records whether the event's screen is still the GUI's current
        // screen when the Pre event fires. A test must clear PRE just before the keys it inspects.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.KeyPressed.Pre e) -> PRE.add(Minecraft.getInstance().gui.screen() == e.getScreen()));
    }

    /**
     * The order matters: fresh() runs before the player is taken from HOST, and the stack goes
     * into the main hand last, so a later HOST.use or HOST.interact acts with it.
     */
    static ServerPlayer holding(ItemStack stack) {
        fresh();
        ServerPlayer p = HOST.play();
        p.setItemSlot(EquipmentSlot.MAINHAND, stack);
        return p;
    }

    /**
     * Counts everything recorded as sent to p so far, not only what one action sent. This is why
     * the guide test takes a count before using the book and expects exactly one more afterwards.
     */
    static long sent(ServerPlayer p, Class<?> type) {
        return PacketDistributor.sentTo(p).stream().filter(type::isInstance).count();
    }

    @Test
    void theGuideOpensOnTheClientWhileTheServerSendsItsAlmanacAndTheJournalIsSentOnce() {
        ServerPlayer p = holding(new ItemStack(ModItems.GUIDE_BOOK.get()));
        // This baseline is taken before the use, because sends from holding() and joining are
        // already counted for p.
        long almanacs = sent(p, GuidePayloads.Almanac.class);
        assertEquals(InteractionResult.SUCCESS, HOST.use(p));
        assertInstanceOf(GuideBookScreen.class, Minecraft.getInstance().gui.screen());
        assertEquals(almanacs + 1, sent(p, GuidePayloads.Almanac.class));
        HOST.render();
        // A frame starts its screen section with a line "screen " followed by the open screen's
        // title.
        assertTrue(HOST.frame.contains("screen " + Minecraft.getInstance().gui.screen().getTitle().getString()));
        // Text lines under a screen are indented two spaces and quoted, like the button lines
        // checked elsewhere, so this asserts the guide drew at least one piece of text.
        assertTrue(HOST.frame.stream().anyMatch(l -> l.startsWith("  \"")));
        // holding() gives a new player here, and exactly one State payload is expected for that
        // player after one use of the journal.
        p = holding(new ItemStack(ModItems.JOURNAL.get()));
        HOST.use(p);
        assertEquals(1, sent(p, JournalPayloads.State.class));
    }

    @Test
    void theGuideUsedOnAMageOpensItsEntryAndChallengesNoOne() {
        ServerPlayer p = holding(new ItemStack(ModItems.GUIDE_BOOK.get()));
        // The mage is placed two blocks away along x, so HOST.interact has an entity next to the
        // player to use the guide on.
        p.setPos(1000, 64, 1000);
        WanderingMage mage = new WanderingMage(ModRegistries.WANDERING_MAGE.get(), p.level());
        mage.setPos(p.getX() + 2, p.getY(), p.getZ());
        p.level().addFreshEntity(mage);
        try {
            assertEquals(InteractionResult.SUCCESS, HOST.interact(p));
            assertInstanceOf(GuideBookScreen.class, Minecraft.getInstance().gui.screen());
            // Using the guide on a mage only opens its entry: no duel is recorded for the player.
            assertTrue(DuelManager.duelOf(p).isEmpty());
        } finally {
            // The mage is discarded in finally, so it does not stay in the level for later tests
            // even when an assertion fails.
            mage.discard();
        }
    }

    @Test
    void aFrameDrawsTheHudTheMagesNearAndTheOpenScreen() throws Exception {
        ServerPlayer p = holding(new ItemStack(ModItems.PLANAR_MAPS.get("theros").get()));
        WanderingMage mage = new WanderingMage(ModRegistries.WANDERING_MAGE.get(), p.level());
        mage.setPos(p.getX() + 3, p.getY(), p.getZ());
        p.level().addFreshEntity(mage);
        try {
            // The command sets the value to 40, which the HUD line checked below renders as
            // "[40%]".
            HOST.type(p, true, "renbefen compleation set 40");
            HOST.use(p);
            // No render call comes before the frame is read: the single tick both opens the map
            // screen and fills HOST.frame.
            HOST.tick(1);
            assertInstanceOf(PlanarMapScreen.class, Minecraft.getInstance().gui.screen());
            List<String> frame = HOST.frame;
            assertTrue(frame.contains("\"renbefen.compleation.hud[40%]\" at 6,6"));
            // The mage's entity line is followed by an indented line giving the render type and
            // texture it was drawn with. The next line of the frame is checked against that.
            int at = frame.indexOf(frame.stream().filter(l -> l.startsWith("entity renbefen:wandering_mage at ")).findFirst().orElseThrow());
            assertEquals("  entity_cutout minecraft:textures/entity/player/wide/steve.png", frame.get(at + 1));
            // The map picture (240x180) and its done button are checked at fixed GUI positions, so
            // a change to the screen's layout changes these strings.
            assertTrue(frame.contains("  picture renbefen:textures/gui/planar_map/theros.png 240x180 at 93,24"));
            assertTrue(frame.contains("  button \"gui.done\" at 163,212 100x20"));
        } finally {
            mage.discard();
            // Sets the value back to 0 and flushes, so the command has taken effect before the
            // next test starts.
            HOST.type(p, true, "renbefen compleation set 0");
            HOST.flush();
        }
    }

    @Test
    void theClientsLevelFollowsItsPlayerAndEachFrameAsksForThePlanesAndFluidsFog() {
        ServerPlayer p = holding(ItemStack.EMPTY);
        Minecraft mc = Minecraft.getInstance();
        try {
            p.teleportTo(HOST.level(PlaneGuard.INNISTRAD), 0, 64, 0, Set.of(), 0, 0, false);
            HOST.flush();  // the arrival's syncs first
            HOST.render();
            // This first fog line is the one the test checks again after the blood moon and after
            // the ichor block, to show that the fog changed.
            assertEquals("fog 0.50 0.50 0.50 to 192.0 blocks", HOST.frame.getFirst());  // Innistrad's biome
            // After the world event arrives, 40 ticks pass before the fog is read again. By then
            // the fog colour has moved to the red values asserted below.
            HOST.deliver(new WorldEventPayload("blood_moon"));
            HOST.tick(40);
            assertEquals(PlaneGuard.INNISTRAD, mc.level.dimension());
            // The client level is not only renamed: it holds at least one entity to render from
            // the new dimension.
            assertTrue(mc.level.entitiesForRendering().iterator().hasNext());
            assertEquals("fog 0.55 0.06 0.06 to 192.0 blocks", HOST.frame.getFirst());
            p.teleportTo(HOST.server.overworld(), 0, 64, 0, Set.of(), 0, 0, false);
            // One tick after the teleport back is enough for the first frame line to show the
            // overworld sky fog.
            HOST.tick(1);
            assertEquals("fog 0.75 0.85 1.00 to 192.0 blocks", HOST.frame.getFirst());
            // The fluid goes into the block at the player's eye position, so the camera is inside
            // it. Fog distance drops from 192.0 to 1.5 blocks.
            p.level().setBlockAndUpdate(BlockPos.containing(p.getEyePosition()), ModBlocks.ICHOR.get().defaultBlockState());
            HOST.render();
            assertEquals("fog 0.03 0.04 0.03 to 1.5 blocks", HOST.frame.getFirst());
        } finally {
            // Undoes what this test changed, in this order: the ichor block, the delivered world
            // event, then fresh().
            p.level().setBlockAndUpdate(BlockPos.containing(p.getEyePosition()), Blocks.AIR.defaultBlockState());
            HOST.deliver(new WorldEventPayload(""));
            fresh();
        }
    }

    @Test
    void aKeyGoesToTheScreenAfterItsPreEventElseToTheMappingBoundToIt() {
        holding(ItemStack.EMPTY);
        Minecraft mc = Minecraft.getInstance();
        // An Ask with serial 90 opens a screen on the client. The same serial is closed at the
        // end, so no prompt is left pending.
        HOST.deliver(new DuelPayloads.Ask(90, Prompt.Kind.PRIORITY.ordinal(), "Your move", "", 0, 0,
                List.of(Prompt.Button.PASS.ordinal()), List.of(), List.of(), List.of(), List.of()));
        PRE.clear();
        HOST.key("escape");
        // PRE holds exactly one true: the screen was still open when the Pre event fired for
        // escape, and only afterwards did the key reach the screen and close it.
        assertEquals(List.of(true), PRE);
        assertNull(mc.gui.screen());
        // With no screen open, the key goes to the key mapping bound to "g", which opens a screen
        // again.
        HOST.key("g");
        assertNotNull(mc.gui.screen());
        HOST.deliver(new DuelPayloads.Close(90));
        fresh();
    }

    @Test
    void aPlacedScriptoriumOpensAndTakesClicksAndTyping() {
        ServerPlayer p = holding(ItemStack.EMPTY);
        // The bench stands two blocks along x from the player, so HOST.use(p, bench) reaches it.
        BlockPos bench = p.blockPosition().offset(2, 0, 0);
        p.level().setBlockAndUpdate(bench, ModBlocks.SCRIPTORIUM.get().defaultBlockState());
        HOST.use(p, bench);
        // The screen is only checked after flush(), once the exchange between server and client
        // that opens it has been delivered.
        HOST.flush();
        assertInstanceOf(ScriptoriumScreen.class, Minecraft.getInstance().gui.screen());
        // The tab's x is 51 + 8 + 78 * 2 + 30 = 245, at y 39.
        HOST.click(51 + 8 + 78 * 2 + 30, 39, 0);            // the reprint page's tab, then its search box
        HOST.click(100, 60, 0);
        // The mark comes after both clicks, so only payloads caused by typing are compared.
        int mark = mark();
        typeText("bolt");
        HOST.tick(6);
        // After six ticks, typing four characters has sent exactly one search action, carrying the
        // whole word "bolt" and the bench's position, not one action per character.
        assertEquals(List.of(new ScriptoriumPayloads.Act("search", "", "bolt", bench)), sentSince(mark));
        p.level().setBlockAndUpdate(bench, Blocks.AIR.defaultBlockState());
        fresh();
    }

    @Test
    void anOpenedChestShowsItsSlotsAndClicksMoveItemsBetweenItAndTheInventoryUntilItCloses() {
        ServerPlayer p = holding(new ItemStack(Items.PAPER, 5));
        BlockPos at = p.blockPosition().offset(2, 0, 0);
        p.level().setBlockAndUpdate(at, Blocks.CHEST.defaultBlockState());
        ((Container) p.level().getBlockEntity(at)).setItem(0, new ItemStack(Items.EMERALD, 3));
        HOST.use(p, at);
        HOST.flush();
        HOST.render();
        String emeralds = "3 " + new ItemStack(Items.EMERALD).getHoverName().getString();
        // The frame lists chest slots 0-8 on one line, starting at slot 0's screen position. Each
        // empty slot is shown as "-". The frame is passed as the failure message, to show what was
        // drawn instead.
        assertTrue(HOST.frame.contains("  slots 0-8 at " + slot(0)[0] + "," + slot(0)[1] + ": " + emeralds + ", -, -, -, -, -, -, -, -"), HOST.frame.toString());
        clickSlot(0);                           // the emeralds, carried into the inventory's first row
        // Menu slot 27 is the first slot after the 27 chest slots. The assertion below finds the
        // emeralds at inventory index 9, the inventory's first row.
        clickSlot(27);
        p.setShiftKeyDown(true);                // shift moves the held paper into the chest
        // Menu slot 54 (27 chest slots plus 27 inventory slots) is the first hotbar slot, which
        // holds the five paper. A shift-click moves all five into chest slot 0, as checked below.
        clickSlot(54);
        p.setShiftKeyDown(false);
        assertEquals(emeralds, p.getInventory().getItem(9).getCount() + " " + p.getInventory().getItem(9).getHoverName().getString());
        assertEquals(5, ((Container) p.level().getBlockEntity(at)).getItem(0).getCount());
        clickSlot(0);                           // carried when the screen closes: back in the inventory
        HOST.key("escape");
        assertNull(Minecraft.getInstance().gui.screen());
        // Closing the screen also puts the server's open menu back to the player's own inventory
        // menu.
        assertSame(p.inventoryMenu, p.containerMenu);
        assertTrue(p.getInventory().getItem(0).is(Items.PAPER));
        p.level().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        fresh();
    }

    @Test
    void aCaravansMasterListsItsOffersOnItsMerchantScreenAndOneClickedIsBought() {
        ServerPlayer p = holding(new ItemStack(Items.EMERALD, 64));
        // Moved far from spawn before a caravan is spawned. Caravans.caravan must return true, or
        // the rest of the test has no camp.
        HOST.tp(p, p.level(), 9500, 9500);
        assertTrue(Caravans.caravan(p.level(), p));
        // Every entity within 32 blocks of the player is taken as part of the camp. The finally
        // block discards all of them.
        List<Entity> camp = p.level().getEntities(p, p.getBoundingBox().inflate(32));
        WanderingTrader master = (WanderingTrader) camp.stream().filter(e -> e.entityTags().contains(Caravans.MASTER)).findFirst().orElseThrow();
        try {
            // The player is moved onto the master's block position so that HOST.interact reaches
            // the master.
            HOST.tp(p, p.level(), master.getBlockX(), master.getBlockZ());
            assertEquals(InteractionResult.SUCCESS, HOST.interact(p));
            HOST.flush();
            HOST.render();
            MerchantOffer offer = master.getOffers().getFirst();
            // An offer's button label reads "<cost count> <emerald name> → 1 <result name>", built
            // here from the master's first offer.
            String listed = offer.cost().count() + " " + new ItemStack(Items.EMERALD).getHoverName().getString() + " → 1 " + offer.result().getHoverName().getString();
            // The first child widget is taken to be the first offer's button. Its position is read
            // from the screen, so the check does not depend on fixed coordinates.
            AbstractWidget first = (AbstractWidget) Minecraft.getInstance().gui.screen().children().getFirst();
            assertTrue(HOST.frame.contains("  button \"" + listed + "\" at " + first.getX() + "," + first.getY() + " 88x20"), HOST.frame.toString());
            HOST.click(first.getX() + 1, first.getY() + 1, 0);  // the offer: its cost moves into the payment slot
            p.setShiftKeyDown(true);                            // the result, taken into the inventory
            clickSlot(1);
            p.setShiftKeyDown(false);
            HOST.key("escape");                                 // what is left of the payment comes back
            // Only the offer's cost leaves the inventory. For example, a cost of 5 leaves 64 - 5 =
            // 59 emeralds once the rest of the payment has come back.
            assertEquals(64 - offer.cost().count(), p.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(Items.EMERALD)).mapToInt(ItemStack::getCount).sum());
            // The bought result is found in the inventory as a booster of the same set as the
            // offer's result.
            assertTrue(p.getInventory().getNonEquipmentItems().stream().anyMatch(s -> MTGBridge.isBooster(s)
                    && MTGBridge.boosterSet(s).equals(MTGBridge.boosterSet(offer.result()))));
        } finally {
            camp.forEach(Entity::discard);
            fresh();
        }
    }

    @Test
    void theConfigScreenListsTheValuesAndASetValueReachesTheServer() {
        ServerPlayer p = holding(ItemStack.EMPTY);
        HOST.openConfig();
        assertInstanceOf(ConfigurationScreen.class, Minecraft.getInstance().gui.screen());
        HOST.render();
        // Before any change, the config screen draws the entry as "match_records = false".
        assertTrue(HOST.frame.stream().anyMatch(l -> l.startsWith("  \"match_records = false\" at ")));
        try {
            HOST.config("match_records", "true");
            HOST.flush();
            // After the flush, the server-side prefs for this player show the value set on the
            // client.
            assertTrue(PlayerPrefs.of(p).matchRecords());
        } finally {
            // Set back to false in finally, so the next tests see the default again.
            HOST.config("match_records", "false");
            fresh();
        }
    }

    @Test
    void theHeldItemsTooltipCarriesTheLinesTheEventAdds() {
        ItemStack card = MTGBridge.buildCard(new CardInfo("Sol Ring", "c21", "263", "Artifact", Set.of(), Map.of(), 1, "uncommon"));
        ItemStack ingot = new ItemStack(Items.IRON_INGOT);
        // The ingot records the card it was forged from as an ItemStackTemplate made from the card
        // stack.
        ingot.set(ModDataComponents.FORGED_FROM.get(), ItemStackTemplate.fromNonEmptyStack(card));
        // Exactly two lines are expected: the ingot's own name, then the forging line naming the
        // card.
        assertEquals(List.of(ingot.getHoverName().getString(), "renbefen.forging.from[" + card.getHoverName().getString() + "]"),
                tooltip(null, ingot).stream().map(Component::getString).toList());
    }
}
