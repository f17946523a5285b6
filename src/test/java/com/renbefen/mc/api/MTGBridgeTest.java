/*
 * Exercises MTGBridge's item helpers against the server of a ModHost fetched once before all
 * tests. It covers card stacks built from CardInfo and read back, switching faces on two-faced
 * cards, deckbox records kept on the server under an id stamped into the box, and the per-player
 * card database with its copy counts. It also covers booster set stamps and foiling. Deckbox and
 * database calls need host.server or a joined player, while the card and booster checks work on
 * stacks alone.
 */
package com.renbefen.mc.api;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.core.deck.CardInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;

import static org.junit.jupiter.api.Assertions.*;

class MTGBridgeTest {

    /**
     * A fixed printing id that the round trip must carry through unchanged.
     */
    static final String REAL_ID = "0b3c9d1e-5a4f-4c2b-9e8d-7f6a5b4c3d2e";
    static ModHost host;

    @BeforeAll
    static void start() {
        host = ModHost.get();
    }

    /**
     * The last CardInfo field is left empty, so cards built by this helper carry no printing id.
     */
    static CardInfo card(String name, String set, String cn) {
        return new CardInfo(name, set, cn, "Creature — Elf", Set.of("g"), Map.of("modern", "legal"), 0, "common", "");
    }

    @Test
    void aCardBuiltFromCardInfoReadsBackTheSameCard() {
        CardInfo in = new CardInfo("Llanowar Elves", "m19", "314", "Creature — Elf Druid", Set.of("G"),
                Map.of("modern", "legal", "standard", "not_legal"), 0, "common", REAL_ID);
        ItemStack stack = MTGBridge.buildCard(in);
        assertTrue(MTGBridge.isCard(stack));
        assertEquals(REAL_ID, MTGBridge.cardId(stack));
        CardInfo out = MTGBridge.cardInfo(stack).orElseThrow();
        // Record equality, so every field must come back, the legalities map included.
        assertEquals(in, out);
    }

    @Test
    void madeUpIdsAreDroppedAndNonCardsReadAsNothing() {
        // Without a printing id the card gets a name-based id, which names no picture.
        ItemStack stack = MTGBridge.buildCard(card("Elvish Mystic", "m14", "169"));
        assertFalse(MTGBridge.cardId(stack).isEmpty());
        // cardId still returns a generated id, but cardInfo reports the printing id as empty.
        assertEquals("", MTGBridge.cardInfo(stack).orElseThrow().scryfallId());
        assertEquals(Optional.empty(), MTGBridge.cardInfo(new ItemStack(Items.DIAMOND)));
        // Non-cards and the empty stack give an empty Optional rather than throwing.
        assertEquals(Optional.empty(), MTGBridge.cardInfo(ItemStack.EMPTY));
        assertFalse(MTGBridge.isCard(MTGBridge.unstampedBooster()));
    }

    @Test
    void twoFacedCardsShowEitherFaceOnACopy() {
        // The two faces are joined by " // " in both the name and the type line, and buildCard
        // gives such a card two faces.
        CardInfo dfc = new CardInfo("Delver of Secrets // Insectile Aberration", "isd", "51",
                "Creature — Human Wizard // Creature — Human Insect", Set.of("U"), Map.of(), 0, "common", REAL_ID);
        ItemStack front = MTGBridge.buildCard(dfc);
        assertEquals(2, MTGBridge.faceCount(front));
        assertEquals(0, MTGBridge.shownFace(front));
        ItemStack back = MTGBridge.withFace(front, 1);
        assertEquals(1, MTGBridge.shownFace(back));
        // withFace works on a copy, so the original stack still shows face 0.
        assertEquals(0, MTGBridge.shownFace(front));
        // The name stays the full two-face name, whichever face is shown.
        assertEquals(dfc.name(), MTGBridge.cardInfo(back).orElseThrow().name());

        // A single-faced card is stamped with two faces; a single-faced one ignores withFace.
        ItemStack plain = MTGBridge.buildCard(card("Elvish Mystic", "m14", "169"));
        // For a one-faced card withFace hands back the very same instance, not a copy.
        assertSame(plain, MTGBridge.withFace(plain, 1));
        ItemStack stamped = MTGBridge.doubleFaced(plain, "Elvish Mystic", "Elf Token", 1);
        assertEquals(2, MTGBridge.faceCount(stamped));
        assertEquals(1, MTGBridge.shownFace(stamped));
        // doubleFaced joins the two face names with " // " and shows the face it is given, here 1.
        assertEquals("Elvish Mystic // Elf Token", MTGBridge.cardInfo(stamped).orElseThrow().name());
    }

    @Test
    void aDeckboxKeepsItsNameAndSlotsUnderItsId() {
        ItemStack box = MTGBridge.newDeckbox();
        assertTrue(MTGBridge.isDeckbox(box));
        // A fresh deckbox has no id until it is first written.
        assertTrue(MTGBridge.deckboxId(box).isEmpty());
        List<ItemStack> slots = new ArrayList<>();
        // The slot list must be padded with empty stacks to DECKBOX_SIZE so that index slots such
        // as the commander slot exist.
        for (int i = 0; i < MTGBridge.DECKBOX_SIZE; i++) slots.add(ItemStack.EMPTY);
        slots.set(0, MTGBridge.buildCard(card("Llanowar Elves", "m19", "314")).copyWithCount(3));
        slots.set(MTGBridge.DECKBOX_COMMANDER_SLOT, MTGBridge.buildCard(card("Ezuri", "c15", "1")));
        // Writing stamps an id into the box and stores name and slots on the server under it.
        MTGBridge.writeDeckbox(host.server, box, "Elves", slots);

        var id = MTGBridge.deckboxId(box).orElseThrow();
        MTGBridge.DeckboxRecord read = MTGBridge.readDeckbox(host.server, box);
        assertEquals(id, read.id());
        assertEquals("Elves", read.name());
        assertEquals(MTGBridge.DECKBOX_SIZE, read.slots().size());
        assertEquals(3, read.slots().get(0).getCount());
        assertEquals("Llanowar Elves", MTGBridge.cardInfo(read.slots().get(0)).orElseThrow().name());
        assertEquals("Ezuri", MTGBridge.cardInfo(read.slots().get(MTGBridge.DECKBOX_COMMANDER_SLOT)).orElseThrow().name());
        // Reading by the stamped id returns the same record as reading by the stack.
        assertEquals(read.slots().size(), MTGBridge.readDeckbox(host.server, id).orElseThrow().slots().size());

        // Writing again keeps the stamped id.
        MTGBridge.writeDeckbox(host.server, box, "Elves II", slots.subList(0, 1));
        assertEquals(Optional.of(id), MTGBridge.deckboxId(box));
        MTGBridge.DeckboxRecord again = MTGBridge.readDeckbox(host.server, id).orElseThrow();
        assertEquals("Elves II", again.name());
        // Written with a single slot, the commander slot reads empty, so the second write replaced
        // the old slots rather than merging them.
        assertTrue(again.slots().get(MTGBridge.DECKBOX_COMMANDER_SLOT).isEmpty());
    }

    @Test
    void anUnstampedDeckboxReadsItsOldContainerContents() {
        ItemStack box = MTGBridge.newDeckbox();
        NonNullList<ItemStack> legacy = NonNullList.withSize(3, ItemStack.EMPTY);
        legacy.set(2, MTGBridge.buildCard(card("Llanowar Elves", "m19", "314")));
        // An unstamped box holding a three-slot container component, with the card at index 2.
        box.set(DataComponents.CONTAINER, new ItemContainerContents(legacy));
        MTGBridge.DeckboxRecord read = MTGBridge.readDeckbox(host.server, box);
        assertNull(read.id());
        // The old contents are padded to DECKBOX_SIZE and keep their positions, and the id stays
        // null.
        assertEquals(MTGBridge.DECKBOX_SIZE, read.slots().size());
        assertTrue(MTGBridge.isCard(read.slots().get(2)));
        // An id never written reads as empty.
        assertTrue(MTGBridge.readDeckbox(host.server, java.util.UUID.randomUUID()).isEmpty());
    }

    @Test
    void theCardDatabaseCountsCopiesPerCardAndHandsOutSingles() {
        ServerPlayer p = host.join();
        // The list starts with one empty entry, yet after the deposits it holds exactly two
        // entries.
        List<ItemStack> db = new ArrayList<>(List.of(ItemStack.EMPTY));
        ItemStack elves = MTGBridge.buildCard(card("Llanowar Elves", "m19", "314"));
        MTGBridge.depositToDatabase(db, elves.copyWithCount(2));
        MTGBridge.depositToDatabase(db, elves.copyWithCount(3));
        MTGBridge.depositToDatabase(db, MTGBridge.buildCard(card("Elvish Mystic", "m14", "169")));
        MTGBridge.depositToDatabase(db, new ItemStack(Items.DIAMOND));
        assertEquals(2, db.size());
        // Deposits of the same card merge, so 2 + 3 gives a count of 5. The diamond is not added.
        assertEquals(5, MTGBridge.databaseCount(db.get(0)));
        assertEquals(1, MTGBridge.databaseCount(db.get(1)));

        MTGBridge.saveCardDatabase(p, db);
        List<ItemStack> read = MTGBridge.cardDatabase(p);
        assertEquals(5, MTGBridge.databaseCount(read.get(0)));
        // Extracting hands out one copy with the same item and components as the card deposited.
        ItemStack one = MTGBridge.extractFromDatabase(read.get(0));
        assertEquals(1, one.getCount());
        assertTrue(ItemStack.isSameItemSameComponents(elves, one));
        // A newly joined player reads an empty database, so the saved list is kept per player.
        assertTrue(MTGBridge.cardDatabase(host.join()).isEmpty());
    }

    @Test
    void boostersAreStampedWithTheirSet() {
        ItemStack pack = MTGBridge.unstampedBooster();
        assertTrue(MTGBridge.isBooster(pack));
        assertEquals(Optional.empty(), MTGBridge.boosterSet(pack));
        // A set given a tier and the true flag also gets an item model. The hover name is the set
        // name plus " Booster" and the upper-cased code in brackets.
        MTGBridge.stampBooster(pack, new BoosterPool.BoosterSet("dom", "Dominaria", 1.0, BoosterPool.Tier.RARE, true));
        assertEquals(Optional.of("dom"), MTGBridge.boosterSet(pack));
        assertEquals("Dominaria Booster [DOM]", pack.getHoverName().getString());
        assertTrue(pack.has(DataComponents.ITEM_MODEL));
        // Restamped with a set without its own picture, the pack loses the old one.
        MTGBridge.stampBooster(pack, new BoosterPool.BoosterSet("m10", "Magic 2010", 1.0));
        assertEquals(Optional.of("m10"), MTGBridge.boosterSet(pack));
        assertFalse(pack.has(DataComponents.ITEM_MODEL));
        // makeBooster lower-cases the code, so "M10" reads back as "m10".
        assertEquals(Optional.of("m10"), MTGBridge.boosterSet(MTGBridge.makeBooster(new BoosterPool.BoosterSet("M10", "Magic 2010", 1.0))));
        assertFalse(MTGBridge.isBooster(MTGBridge.buildCard(card("Elvish Mystic", "m14", "169"))));
    }

    @Test
    void aFoiledCardReadsAsFoil() {
        ItemStack c = MTGBridge.buildCard(card("Elvish Mystic", "m14", "169"));
        assertFalse(MTGBridge.isFoil(c));
        assertTrue(MTGBridge.isFoil(MTGBridge.foil(c)));
        assertEquals("Elvish Mystic", MTGBridge.cardInfo(c).orElseThrow().name());
    }
}
