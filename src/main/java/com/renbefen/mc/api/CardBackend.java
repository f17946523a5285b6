package com.renbefen.mc.api;

import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.core.deck.CardInfo;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The replaceable card layer behind {@link MTGBridge}: everything that reads or
 * writes a card item or a live table card.
 *
 * <p><b>Core code must not hold a card layer directly.</b> It reaches the live
 * one only through {@link MTGBridge}, which resolves a single instance via
 * {@link java.util.ServiceLoader}. Another provider of this same interface can
 * therefore replace the whole card integration without edits to core or to its
 * call sites.
 */
public interface CardBackend {

    /** Face count of a card item. */
    int faceCount(ItemStack stack);

    /** The face currently shown for a card item. */
    int shownFace(ItemStack stack);

    /** The card item showing {@code face}. */
    ItemStack withFace(ItemStack stack, int face);

    /** Card id of a card item. */
    String cardId(ItemStack stack);

    /** The item stack backing the standing table card {@code tableCard}. */
    ItemStack tableCardStack(Entity tableCard);

    /** The standing table cards inside {@code box} in {@code level}. */
    java.util.List<Entity> tableCardsIn(Level level, AABB box);

    /** The provider's display name. */
    String name();

    /** The mod id this provider sits on, if any. */
    java.util.Optional<String> modId();

    /** Whether {@code stack} is a card item. */
    boolean isCard(ItemStack stack);

    /** The essential card fields read off a card item; empty when the stack isn't a card. */
    Optional<CardInfo> cardInfo(ItemStack stack);

    /** Build a card item from {@code card}. */
    ItemStack buildCard(CardInfo card);

    /** Build a card item, optionally enforcing one exact printing. */
    ItemStack buildCard(CardInfo card, boolean exactPrinting);

    /**
     * Stamp faces onto {@code base} so it displays {@code frontName} / {@code
     * backName} as a double-faced card; show {@code face}.
     */
    ItemStack doubleFaced(ItemStack base, String frontName, String backName, int face);

    /** Set which face a standing card entity shows. */
    boolean setTableCardFace(Entity e, String frontName, String backName,
                             int face);

    /**
     * Spawn a standing card entity for {@code card} at {@code support}, facing
     * {@code facing}. Returns the live entity, or null.
     */
    @Nullable Entity tableCard(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos support,
                               ItemStack card, net.minecraft.core.Direction facing, boolean tapped);

    /** Set a standing card entity's counters and their icon keys. */
    void setTableCardCounters(Entity e, java.util.Map<String, Integer> counts,
                              java.util.Map<String, String> iconKeys);

    /** Set a standing card entity's card item. */
    void setTableCardStack(Entity e, ItemStack card);

    /** Set the cards attached to a standing card entity, with their tap states. */
    void setTableCardAttachments(Entity e, java.util.List<Integer> keys,
                                 java.util.List<ItemStack> attached,
                                 java.util.List<Boolean> tapped);

    /** How many cards are attached to a standing card entity. */
    int tableCardAttachmentCount(Entity e);

    /** Whether {@code e} is a standing card entity. */
    boolean isTableCard(Entity e);

    /** Set a standing card entity's tapped state. */
    void setTableCardTapped(Entity e, boolean tapped);

    /** Remove a standing card entity. */
    void removeTableCard(Entity e);

    /** Whether {@code stack} is a deckbox item. */
    boolean isDeckbox(ItemStack stack);

    /** The identity stamped on a deckbox item (empty when unstamped). */
    Optional<UUID> deckboxId(ItemStack stack);

    /** Read the deckbox record the provider keeps for {@code id}; empty when none. */
    Optional<MTGBridge.DeckboxRecord> readDeckbox(MinecraftServer server, UUID id);

    /** Persist a deckbox record under {@link MTGBridge.DeckboxRecord#id}. */
    void writeDeckbox(MinecraftServer server, MTGBridge.DeckboxRecord record);

    /** Snapshot a deckbox item: id, type, name and its slots. */
    MTGBridge.DeckboxRecord readDeckbox(MinecraftServer server, ItemStack deckbox);

    /** Persist a deckbox item's name and contents. */
    void writeDeckbox(MinecraftServer server, ItemStack deckbox, String name,
                      java.util.List<ItemStack> slots);

    /** Discard the deckbox storage kept for the block at {@code pos}. */
    void discardDeckboxStorage(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos);

    /** A fresh deckbox item. */
    ItemStack newDeckbox();

    /** Read a player's card database. */
    java.util.List<ItemStack> cardDatabase(ServerPlayer player);

    /** Persist a player's card database. */
    void saveCardDatabase(ServerPlayer player, java.util.List<ItemStack> entries);

    /** How many of a database entry's card are on file. */
    long databaseCount(ItemStack entry);

    /** Set how many of a database entry's card are on file. */
    void setDatabaseCount(ItemStack entry, long count);

    /** One card copy of a database entry. */
    ItemStack extractFromDatabase(ItemStack entry);

    /** File a card into the database entries. */
    void depositToDatabase(java.util.List<ItemStack> entries, ItemStack card);

    /** Whether {@code card} is foil; false unless the provider says otherwise. */
    default boolean isFoil(ItemStack card) { return false; }

    /** A foil copy of {@code card}. */
    ItemStack foil(ItemStack card);

    /** Whether {@code stack} is a booster pack, stamped or not. */
    boolean isBooster(ItemStack stack);

    /** The set the pack is stamped with, if any. */
    java.util.Optional<String> boosterSet(ItemStack stack);

    /** A fresh, unstamped booster pack. */
    ItemStack unstampedBooster();

    /** A booster pack for {@code set}. */
    ItemStack makeBooster(BoosterPool.BoosterSet set);

    /** Stamp {@code stack} for {@code set}. */
    void stampBooster(ItemStack stack, BoosterPool.BoosterSet set);

    /** This provider's block behind {@code path}, when present. */
    java.util.Optional<net.minecraft.world.level.block.Block> block(String path);

    /** The deck-control block, when present. */
    java.util.Optional<net.minecraft.world.level.block.Block> deckControl();

    /** The deckbox block, when present. */
    java.util.Optional<net.minecraft.world.level.block.Block> deckbox();

    /** The graveyard block, when present. */
    java.util.Optional<net.minecraft.world.level.block.Block> graveyard();

    /** The life-point counter's block, when present. */
    java.util.Optional<net.minecraft.world.level.block.Block> lifePoint();

    /** Load {@code cards} as the library at {@code pos}. */
    boolean loadLibrary(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                        java.util.List<ItemStack> cards);

    /** How many cards the library at {@code pos} holds. */
    int libraryCount(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos);

    /** Set a life counter's total and name. */
    boolean setLife(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                    int life, String name);

    /** A life counter's current total. */
    int life(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos);

    /** The card store's currency item id. */
    String cardStoreCurrency();

    /** Set the card store's currency item id. */
    void setCardStoreCurrency(String itemId);
}
