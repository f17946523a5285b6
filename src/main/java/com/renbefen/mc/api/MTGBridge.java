/*
 * Forwards every card-layer operation (card items, standing table cards, deckboxes, the card
 * database, boosters, provider blocks, libraries and life counters) to one CardBackend instance
 * and adds no logic of its own. That instance is found lazily by the first call to backend() and
 * cached in a volatile field, and use() can swap it at any time. Every static method calls
 * backend() again, so a later use() takes effect on the very next call. The deckbox constants lay
 * out the slots: indices 0 to 98 hold the 99 main cards, then 99 is the bundle slot, 100 the
 * commander and 101 the partner, for 102 in all. Because of that layout, DECKBOX_BUNDLE_SLOT
 * equals DECKBOX_MAIN_SLOTS.
 */
package com.renbefen.mc.api;

import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.core.deck.CardInfo;

import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Static entry point to the card layer. Core code reads and builds card items
 * only through these methods, which delegate to the {@link CardBackend}
 * provider.
 */
public final class MTGBridge {

    /** Item id used for every card stack this mod produces. */
    public static final String MTGCARD = "mtgcard";

    /** Deckbox slot count: 99 main cards plus bundle, commander and partner slots. */
    public static final int DECKBOX_SIZE = 102;
    /** Main-card slots of a deckbox. */
    public static final int DECKBOX_MAIN_SLOTS = 99;
    /** Bundle slot of a deckbox. */
    public static final int DECKBOX_BUNDLE_SLOT = 99;
    /** Commander slot of a deckbox. */
    public static final int DECKBOX_COMMANDER_SLOT = 100;
    /** Partner commander slot of a deckbox. */
    public static final int DECKBOX_PARTNER_SLOT = 101;

    /** The live provider, resolved on first use through {@link ServiceLoader}. */
    private static volatile CardBackend backend;

    /**
     * Private and empty, so the class is never instantiated and is used only through its static
     * members.
     */
    private MTGBridge() {}

    /**
     * The live card backend, resolved once via {@link ServiceLoader} through
     * this class's own classloader.
     */
    public static CardBackend backend() {
        // Reads the volatile field once into a local, so the common path after resolution costs
        // one volatile read and never takes the lock.
        CardBackend b = backend;
        if (b == null) {
            // Double-checked locking: two threads that both see null serialize here, and only the
            // first one runs the ServiceLoader lookup.
            synchronized (MTGBridge.class) {
                // Reads the field again under the lock because another thread may have resolved
                // the backend, or called use(), while this thread was waiting.
                b = backend;
                if (b == null) {
                    // Loads through this class's classloader rather than the thread context
                    // loader. findFirst keeps the first provider in ServiceLoader iteration order
                    // and silently ignores any others. If no provider is registered, the
                    // IllegalStateException reaches whichever bridge method was called first, and
                    // the next call retries the lookup.
                    b = ServiceLoader.load(CardBackend.class, MTGBridge.class.getClassLoader())
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException("no card layer: META-INF/services/"
                                    + CardBackend.class.getName() + " names none"));
                    // The field is written only after a provider was found, so a failed lookup
                    // leaves it null.
                    backend = b;
                }
            }
        }
        // Returns the local rather than rereading the field, so a concurrent use() cannot make
        // this call return a different instance than the one it checked.
        return b;
    }

    /** Replace the live backend. */
    public static void use(CardBackend replacement) {
        // A plain volatile write with no lock; the next backend() call on any thread sees the
        // replacement. Passing null clears the cache, and the following backend() call resolves
        // through ServiceLoader again.
        backend = replacement;
    }

    /**
     * Like every delegating method below, this goes through backend(), so it is the first call of
     * any of them that triggers provider resolution and can throw if none is registered.
     */
    public static int faceCount(ItemStack stack) {
        return backend().faceCount(stack);
    }

    /**
     * The index returned here is the one withFace and doubleFaced accept for their face argument.
     */
    public static int shownFace(ItemStack stack) {
        return backend().shownFace(stack);
    }

    /** The card item showing {@code face}. */
    public static ItemStack withFace(ItemStack stack, int face) {
        return backend().withFace(stack, face);
    }

    /** Card id of a card item. */
    public static String cardId(ItemStack stack) {
        return backend().cardId(stack);
    }

    /** The item stack backing the standing table card {@code tableCard}. */
    public static ItemStack tableCardStack(Entity tableCard) {
        return backend().tableCardStack(tableCard);
    }

    /** The standing table cards inside {@code box} in {@code level}. */
    public static java.util.List<Entity> tableCardsIn(net.minecraft.world.level.Level level,
                                                       net.minecraft.world.phys.AABB box) {
        return backend().tableCardsIn(level, box);
    }

    /** A real scryfall id: 36 chars whose version character (index 14) isn't 3; else empty. */
    static String realId(String id) {
        // Returns id unchanged only when it is non-null, exactly 36 characters long and its
        // character at index 14 is not '3'. Any other input, including null, a 35-character string
        // or a match on that character, yields the empty string, never null.
        return id != null && id.length() == 36 && id.charAt(14) != '3' ? id : "";
    }

    /**
     * Dispatches purely on the provider's notion of a card; the MTGCARD constant is not consulted
     * here.
     */
    public static boolean isCard(ItemStack stack) {
        return backend().isCard(stack);
    }

    /** The essential fields of a card item; empty if it is no card. */
    public static Optional<CardInfo> cardInfo(ItemStack stack) {
        // Callers that already hold a possible non-card can use this directly instead of checking
        // isCard first, since a non-card yields Optional.empty.
        return backend().cardInfo(stack);
    }

    /** Build a card item from {@code card}. */
    public static ItemStack buildCard(CardInfo card) {
        return backend().buildCard(card);
    }

    /** Build a card item, optionally insisting on one exact printing. */
    public static ItemStack buildCard(CardInfo card, boolean exactPrinting) {
        return backend().buildCard(card, exactPrinting);
    }

    /**
     * Stamp faces onto {@code base} so it displays {@code frontName} / {@code
     * backName} as a double-faced card; show {@code face}.
     */
    public static ItemStack doubleFaced(ItemStack base, String frontName, String backName, int face) {
        return backend().doubleFaced(base, frontName, backName, face);
    }

    /** Set which face a standing card entity shows. */
    public static boolean setTableCardFace(Entity e, String frontName, String backName,
                                            int face) {
        return backend().setTableCardFace(e, frontName, backName, face);
    }

    /**
     * Spawn a standing card entity for {@code card} at {@code support}, facing
     * {@code facing}. Returns the live entity, or null.
     */
    public static @Nullable Entity tableCard(net.minecraft.world.level.Level level,
                                              net.minecraft.core.BlockPos support,
                                              ItemStack card,
                                              net.minecraft.core.Direction facing,
                                              boolean tapped) {
        // Nullable result: callers must check for null before using the entity, because the
        // provider may fail to spawn it.
        return backend().tableCard(level, support, card, facing, tapped);
    }

    /** Set a standing card entity's counters and their icon keys. */
    public static void setTableCardCounters(Entity e,
                                            java.util.Map<String, Integer> counts,
                                            java.util.Map<String, String> iconKeys) {
        backend().setTableCardCounters(e, counts, iconKeys);
    }

    /** Set a standing card entity's card item. */
    public static void setTableCardStack(Entity e, ItemStack card) {
        backend().setTableCardStack(e, card);
    }

    /** Set the cards attached to a standing card entity, with their tap states. */
    public static void setTableCardAttachments(Entity e, java.util.List<Integer> keys,
            java.util.List<ItemStack> attached, java.util.List<Boolean> tapped) {
        backend().setTableCardAttachments(e, keys, attached, tapped);
    }

    /** How many cards are attached to a standing card entity. */
    public static int tableCardAttachmentCount(Entity e) {
        return backend().tableCardAttachmentCount(e);
    }

    /** Whether {@code e} is a standing card entity. */
    public static boolean isTableCard(Entity e) {
        return backend().isTableCard(e);
    }

    /** Set a standing card entity's tapped state. */
    public static void setTableCardTapped(Entity e, boolean tapped) {
        backend().setTableCardTapped(e, tapped);
    }

    /** Remove a standing card entity. */
    public static void removeTableCard(Entity e) {
        backend().removeTableCard(e);
    }

    /** Whether {@code stack} is a deckbox item. */
    public static boolean isDeckbox(ItemStack stack) {
        return backend().isDeckbox(stack);
    }

    /** The identity stamped on a deckbox item (empty when unstamped). */
    public static Optional<UUID> deckboxId(ItemStack stack) {
        return backend().deckboxId(stack);
    }

    /** Read the deckbox record the provider keeps for {@code id}; empty when none. */
    public static Optional<DeckboxRecord> readDeckbox(MinecraftServer server, UUID id) {
        // This overload looks up stored data by UUID and returns Optional.empty when nothing is
        // kept. The ItemStack overload below instead always returns a record.
        return backend().readDeckbox(server, id);
    }

    /** Persist a deckbox record under {@link DeckboxRecord#id}. */
    public static void writeDeckbox(MinecraftServer server, DeckboxRecord record) {
        // Writes under the record's own id, which the record type allows to be null; what happens
        // for a null id is up to the provider.
        backend().writeDeckbox(server, record);
    }

    /** Snapshot a deckbox item: id, type, name and its slots. */
    public static DeckboxRecord readDeckbox(MinecraftServer server, ItemStack deckbox) {
        // Returns a DeckboxRecord directly, not an Optional, so the provider decides what a
        // snapshot of an unstamped or non-deckbox stack contains.
        return backend().readDeckbox(server, deckbox);
    }

    /** Persist a deckbox item's name and contents. */
    public static void writeDeckbox(MinecraftServer server, ItemStack deckbox, String name,
                                    java.util.List<ItemStack> slots) {
        backend().writeDeckbox(server, deckbox, name, slots);
    }

    /** Discard the deckbox storage kept for the block at {@code pos}. */
    public static void discardDeckboxStorage(net.minecraft.world.level.Level level,
                                             net.minecraft.core.BlockPos pos) {
        backend().discardDeckboxStorage(level, pos);
    }

    /** A fresh deckbox item. */
    public static ItemStack newDeckbox() {
        return backend().newDeckbox();
    }

    /** Read a player's card database. */
    public static java.util.List<ItemStack> cardDatabase(ServerPlayer player) {
        return backend().cardDatabase(player);
    }

    /** Persist a player's card database. */
    public static void saveCardDatabase(ServerPlayer player, java.util.List<ItemStack> entries) {
        backend().saveCardDatabase(player, entries);
    }

    /** How many of a database entry's card are on file. */
    public static long databaseCount(ItemStack entry) {
        // The count is a long, so it can exceed the stack-size limits of an ItemStack.
        return backend().databaseCount(entry);
    }

    /** Set how many of a database entry's card are on file. */
    public static void setDatabaseCount(ItemStack entry, long count) {
        backend().setDatabaseCount(entry, count);
    }

    /** One card copy of a database entry. */
    public static ItemStack extractFromDatabase(ItemStack entry) {
        return backend().extractFromDatabase(entry);
    }

    /** File a card into the database entries. */
    public static void depositToDatabase(java.util.List<ItemStack> entries, ItemStack card) {
        backend().depositToDatabase(entries, card);
    }

    /** Whether {@code card} is foil. */
    public static boolean isFoil(ItemStack card) {
        // Reaches CardBackend's default method, which returns false unless the provider overrides
        // it.
        return backend().isFoil(card);
    }

    /** A foil copy of {@code card}. */
    public static ItemStack foil(ItemStack card) {
        return backend().foil(card);
    }

    /** Whether {@code stack} is a booster pack, stamped or not. */
    public static boolean isBooster(ItemStack stack) {
        return backend().isBooster(stack);
    }

    /** The set the pack is stamped with, if any. */
    public static java.util.Optional<String> boosterSet(ItemStack stack) {
        return backend().boosterSet(stack);
    }

    /** A fresh, unstamped booster pack. */
    public static ItemStack unstampedBooster() {
        return backend().unstampedBooster();
    }

    /** A booster pack for {@code set}. */
    public static ItemStack makeBooster(BoosterPool.BoosterSet set) {
        // The BoosterSet comes from core's BoosterPool, so core chooses the set and the provider
        // only builds the item.
        return backend().makeBooster(set);
    }

    /** Stamp {@code stack} for {@code set}. */
    public static void stampBooster(ItemStack stack, BoosterPool.BoosterSet set) {
        // Mutates the given stack in place; SetBoosterPolicy relies on this when it stamps stacks
        // that are already in inventories and entities.
        backend().stampBooster(stack, set);
    }

    /** The provider's block behind {@code path}, when present. */
    public static java.util.Optional<net.minecraft.world.level.block.Block> block(String path) {
        return backend().block(path);
    }

    /** The deck-control block, when present. */
    public static java.util.Optional<net.minecraft.world.level.block.Block> deckControl() {
        return backend().deckControl();
    }

    /** The deckbox block, when present. */
    public static java.util.Optional<net.minecraft.world.level.block.Block> deckbox() {
        return backend().deckbox();
    }

    /** The graveyard block, when present. */
    public static java.util.Optional<net.minecraft.world.level.block.Block> graveyard() {
        return backend().graveyard();
    }

    /** The life-point counter's block, when present. */
    public static java.util.Optional<net.minecraft.world.level.block.Block> lifePoint() {
        return backend().lifePoint();
    }

    /** Load {@code cards} as the library at {@code pos}. */
    public static boolean loadLibrary(net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, java.util.List<ItemStack> cards) {
        // The boolean reports the provider's outcome, so callers can tell when nothing loadable
        // was at pos.
        return backend().loadLibrary(level, pos, cards);
    }

    /** How many cards the library at {@code pos} holds. */
    public static int libraryCount(net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos) {
        return backend().libraryCount(level, pos);
    }

    /** Set a life counter's total and name. */
    public static boolean setLife(net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, int life, String name) {
        return backend().setLife(level, pos, life, name);
    }

    /** A life counter's current total. */
    public static int life(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return backend().life(level, pos);
    }

    /** The card store's currency item id. */
    public static String cardStoreCurrency() {
        return backend().cardStoreCurrency();
    }

    /** Set the card store's currency item id. */
    public static void setCardStoreCurrency(String itemId) {
        // The value is an item id string, and each get and set goes to whatever backend is live at
        // call time.
        backend().setCardStoreCurrency(itemId);
    }

    /** A deckbox record in core-native form. */
    public record DeckboxRecord(
            @Nullable UUID id,
            String type,
            String name,
            List<ItemStack> slots
    ) {
    }
}
