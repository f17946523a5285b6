/*
 * Exercises the Scriptorium's influences, shredding and reprinting against the running mod host,
 * with the ForgingTest helpers placing a player at a Scriptorium and sending it named actions that
 * answer in JSON. The influence test reads the same numbers two ways: from the state JSON the
 * screen shows and from the weight function over cards. The shred test opens real booster packs
 * until a tri-land turns up. The reprint test first lets the player's collection record a card
 * through a player tick, then checks that a reprint needs both paper and dust.
 */
package com.renbefen.mc.crafting;

import com.google.gson.JsonObject;
import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterKind;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.item.Boosters;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import static org.junit.jupiter.api.Assertions.*;

/** The Scriptorium's shipped influences (data/renbefen/scriptorium/) and its reprints. */
class ScriptoriumTest {

    /**
     * Builds a rare card of one colour in set "tcr"; only its type and colour matter to the
     * influence weights checked below.
     */
    static CardInfo card(String name, String type, String color) {
        return new CardInfo(name, "tcr", "9", type, Set.of(color), Map.of(), 0, "rare");
    }

    @Test
    void boneBlocksWithinReachWeightBlackCreaturesAndTheScreenListsThem() {
        ServerPlayer p = ForgingTest.atScriptorium();
        BlockPos at = ForgingTest.scriptorium(p);
        // This block and the next are at most 2 away on every axis, so both count towards the
        // influence.
        p.level().setBlock(at.offset(1, 0, 0), Blocks.BONE_BLOCK.defaultBlockState(), 3);
        p.level().setBlock(at.offset(-2, 1, 2), Blocks.BONE_BLOCK.defaultBlockState(), 3);
        p.level().setBlock(at.offset(0, 0, 3), Blocks.BONE_BLOCK.defaultBlockState(), 3);    // beyond the reach of 2

        // The state groups influences by colour letter, and only colours with something nearby get
        // an entry, which is why "R" is absent below.
        JsonObject state = ScriptoriumService.state(p, at, "", null);
        JsonObject black = state.getAsJsonObject("influences").getAsJsonArray("B").get(0).getAsJsonObject();
        assertEquals("Ossuary", black.get("label").getAsString());
        assertEquals(2.5, black.get("x").getAsDouble());                  // two blocks: 1 + 1.0 x (1 + 0.5)
        assertFalse(state.getAsJsonObject("influences").has("R"));

        // The weight function applies the Ossuary's 2.5 only to cards the influence matches,
        // either black creatures or cards tagged in the data; every other card keeps the neutral
        // 1.0.
        var weights = ScriptoriumInfluence.weights(p.level(), at, "B");
        assertEquals(2.5, weights.applyAsDouble(card("Test Ghoul", "Creature — Zombie", "B")));
        assertEquals(2.5, weights.applyAsDouble(card("Raise Dead", "Sorcery", "B")));    // tagged in the data
        assertEquals(1.0, weights.applyAsDouble(card("Test Drain", "Instant", "B")));
        // Red has no influence nearby, so even a red creature weighs 1.0.
        assertEquals(1.0, ScriptoriumInfluence.weights(p.level(), at, "R").applyAsDouble(card("Test Ogre", "Creature — Ogre", "R")));
    }

    @Test
    void aTriLandFromTheCardServiceShredsIntoItsThreeColoursDust() {
        // Khans of Tarkir's uncommons are its five tri-lands and a colourless land: packs are opened until one comes.
        Map<String, List<String>> triLands = Map.of("Frontier Bivouac", List.of("U", "R", "G"),
                "Mystic Monastery", List.of("W", "U", "R"), "Nomad Outpost", List.of("W", "B", "R"),
                "Opulent Palace", List.of("U", "B", "G"), "Sandsteppe Citadel", List.of("W", "B", "G"));
        ServerPlayer p = ForgingTest.atScriptorium();
        var items = p.getInventory().getNonEquipmentItems();
        int slot = -1;
        // At most 20 packs are tried; if none holds a tri-land, slot stays -1 and the lookup after
        // the loop fails the test.
        for (int pack = 0; pack < 20 && slot < 0; pack++) {
            // The inventory is cleared before each pack, so only that pack's cards are searched
            // and slot points at a card it opened.
            for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
            items.set(p.getInventory().getSelectedSlot(), Boosters.pack("ktk", BoosterKind.DRAFT));
            ModHost.get().use(p);
            for (int i = 0; i < items.size() && slot < 0; i++)
                if (MTGBridge.cardInfo(items.get(i)).filter(c -> triLands.containsKey(c.name())).isPresent()) slot = i;
        }
        String name = MTGBridge.cardInfo(items.get(slot)).orElseThrow().name();
        // Shred takes the inventory slot as a string.
        assertTrue(ForgingTest.act(p, "shred", String.valueOf(slot)).get("ok").getAsBoolean());
        // Each of the land's three colours yields exactly one dust, and every other colour yields
        // none.
        for (String c : Scriptorium.DUST.keySet())
            assertEquals(triLands.get(name).contains(c) ? 1 : 0, ForgingTest.count(p, Scriptorium.dustItem(c)), name + " " + c);
    }

    @Test
    void aCollectedCardIsReprintedForPaperAndTwiceItsDust() {
        ServerPlayer p = ForgingTest.atScriptorium();
        ItemStack seen = MTGBridge.buildCard(card("Test Ghoul", "Creature — Zombie", "B"));
        // A reprint is refused until the card has been collected.
        assertFalse(ForgingTest.act(p, "reprint", "Test Ghoul").get("ok").getAsBoolean());      // not collected yet
        int slot = ForgingTest.give(p, seen);
        p.tickCount = 53;
        // Posting a player tick by hand lets the collection record the carried card; the card is
        // removed next to show the record outlives the item.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        p.getInventory().getNonEquipmentItems().set(slot, ItemStack.EMPTY);    // passed on: the collection keeps it
        // With an empty name the reprint action returns the collection, which holds exactly that
        // one card.
        assertEquals(1, ForgingTest.act(p, "reprint", "").getAsJsonObject("collection").get("size").getAsInt());

        ForgingTest.give(p, new ItemStack(Scriptorium.dustItem("B"), 8));
        // The eight black dust alone are not enough, and the message names the missing paper.
        assertTrue(ForgingTest.act(p, "reprint", "Test Ghoul").get("message").toString().contains("renbefen.reprint.need_paper"));
        ForgingTest.give(p, new ItemStack(Items.PAPER, 2));
        JsonObject done = ForgingTest.act(p, "reprint", "Test Ghoul");
        assertTrue(done.get("ok").getAsBoolean());
        // The reprint used all eight dust and one of the two sheets of paper.
        assertEquals(0, ForgingTest.count(p, Scriptorium.dustItem("B")));
        assertEquals(1, ForgingTest.count(p, Items.PAPER));
        // The original card was removed earlier, so the only card left is the reprint.
        assertEquals(java.util.List.of("Test Ghoul"), ForgingTest.cards(p));
    }
}
