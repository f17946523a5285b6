/*
 * Adapts the MtgCard mod's cards, table-card entities, deck boxes, per-player card database,
 * booster packs and blocks to the CardBackend operations, converting between item stacks and
 * CardInfo records. Card stacks are built by filling a minimal ScryfallModels.Card and passing it
 * to CardStackBuilders, and card metadata is read back through TcgCardMeta and the stack's
 * custom-data tag. Deck-box contents live in DeckboxStorage files keyed by a UUID kept in the box
 * item's custom data, and are always handled as 102 slots. Most table-card and block methods
 * quietly do nothing, or return false or a sentinel, when the entity or block entity is not of the
 * expected MtgCard type. The class keeps no mutable state of its own; every change lands on the
 * given stacks, entities, saved data or config.
 */
package com.renbefen.mc.api.mtgcard;

import com.renbefen.mc.api.CardBackend;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.core.deck.CardInfo;
import com.spider.mtgcard.api.CardDatabaseCards;
import com.spider.mtgcard.api.CardItemRegistry;
import com.spider.mtgcard.api.DeckboxStorage;
import com.spider.mtgcard.config.MtgcardConfig;
import com.spider.mtgcard.content.pack.PackGenerator;
import com.spider.mtgcard.content.pack.cache.ScryfallModels;
import com.spider.mtgcard.db.CardDBState;
import com.spider.mtgcard.db.PlayerCardDBState;
import com.spider.mtgcard.deckbox.DeckboxBlockEntity;
import com.spider.mtgcard.deckbox.DeckboxBlockItem;
import com.spider.mtgcard.deckcontrol.DeckControlBlockEntity;
import com.spider.mtgcard.display.CardDisplayAttachmentData;
import com.spider.mtgcard.display.CardDisplayEntity;
import com.spider.mtgcard.item.ModItems;
import com.spider.mtgcard.life.LifePointBlockEntity;
import com.spider.mtgcard.util.CardCounterNbt;
import com.spider.mtgcard.util.CardStackBuilders;
import com.spider.mtgcard.util.TcgCardMeta;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The MtgCard card-system {@link CardBackend}: cards, table cards, deck boxes, the card database,
 * booster packs and the MtgCard blocks, all reached through the {@code com.spider.mtgcard} API.
 */
public final class MtgCardBackend implements CardBackend {

    /** The MtgCard namespace. */
    public static final String MTGCARD = "mtgcard";

    /**
     * Custom-data key of the compound holding a pack's stamped set; stampBooster writes its "set"
     * entry.
     */
    private static final String PACK_TAG = "mtg_pack";
    /**
     * Custom-data key of the card metadata compound that legalities reads its "legalities" map
     * from.
     */
    private static final String META_TAG = "mtg_meta";

    @Override
    public String name() {
        return "MtgCard";
    }

    @Override
    public int faceCount(ItemStack stack) {
        return TcgCardMeta.faceCount(stack);
    }

    @Override
    public int shownFace(ItemStack stack) {
        TcgCardMeta.Info info = TcgCardMeta.read(stack);
        // A stack without readable metadata counts as showing face 0.
        return info == null ? 0 : info.face();
    }

    @Override
    public ItemStack withFace(ItemStack stack, int face) {
        // Null, empty or single-faced stacks come back as the same instance, not a copy, so
        // callers must not assume a fresh stack.
        if (stack == null || stack.isEmpty() || faceCount(stack) < 2) {
            return stack;
        }
        // The face is written to a copy, so the caller's stack is left untouched.
        ItemStack out = stack.copy();
        CustomData.update(DataComponents.CUSTOM_DATA, out, tag -> TcgCardMeta.writeFace(tag, face));
        return out;
    }

    @Override
    public String cardId(ItemStack stack) {
        TcgCardMeta.Info info = TcgCardMeta.read(stack);
        // Both missing metadata and a missing id give an empty string rather than null.
        return info == null || info.id() == null ? "" : info.id();
    }

    @Override
    public ItemStack tableCardStack(Entity tableCard) {
        return tableCard instanceof CardDisplayEntity d ? d.getStack() : ItemStack.EMPTY;
    }

    @Override
    public List<Entity> tableCardsIn(Level level, AABB box) {
        // Copied into a new list so the caller may change it without touching the result of the
        // level query.
        return new ArrayList<>(level.getEntitiesOfClass(CardDisplayEntity.class, box));
    }

    @Override
    public Optional<String> modId() {
        return Optional.of(MTGCARD);
    }

    @Override
    public boolean isCard(ItemStack stack) {
        // The empty check comes first, so empty stacks never reach the registry lookup.
        return !stack.isEmpty() && CardItemRegistry.isCard(stack);
    }

    @Override
    public Optional<CardInfo> cardInfo(ItemStack stack) {
        if (!isCard(stack)) {
            return Optional.empty();
        }
        TcgCardMeta.Info info = TcgCardMeta.read(stack);
        // A card with no name or a blank name yields no CardInfo at all, even when other fields
        // are present.
        if (info == null || info.name() == null || info.name().isBlank()) {
            return Optional.empty();
        }
        return Optional.of(new CardInfo(
                info.name(),
                nz(info.set()),
                nz(info.collectorNumber()),
                nz(info.typeLine()),
                upper(info.colorIdentity()),
                legalities(stack),
                CardInfo.copyLimitFromOracle(info.oracleText()),
                nz(info.rarity()),
                // Made-up name-based ids name no picture, so they are dropped here.
                realId(info.id()),
                CardInfo.companionFromOracle(info.oracleText())));
    }

    /**
     * Keeps only 36-character ids whose UUID version digit is not '3'. Version-3 ids are the
     * name-based ones {@link #model} makes up for cards without a printing id; anything else
     * yields an empty string.
     */
    static String realId(String id) {
        // Index 14 is the version digit of a canonical 8-4-4-4-12 UUID string. For example, a
        // random id with '4' there is kept, while an id from UUID.nameUUIDFromBytes has '3' there
        // and maps to "". Null and any length other than 36 also give "".
        return id != null && id.length() == 36 && id.charAt(14) != '3' ? id : "";
    }

    private static Map<String, String> legalities(ItemStack stack) {
        // A LinkedHashMap keeps the format keys in the order the tag gives them.
        Map<String, String> out = new LinkedHashMap<>();
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return out;
        }
        // copyTag returns a copy, so reading it cannot change the stack. A missing mtg_meta or
        // legalities compound leaves the map empty, and non-string values are skipped.
        data.copyTag()
                .getCompound(META_TAG)
                .flatMap(m -> m.getCompound("legalities"))
                .ifPresent(l -> {
                    for (String k : l.keySet()) {
                        l.getString(k).ifPresent(v -> out.put(k, v));
                    }
                });
        return out;
    }

    @Override
    public ItemStack buildCard(CardInfo card) {
        // Defaults to not pinning the exact printing, so pictures of a card without a known id
        // come from the name lookup.
        return buildCard(card, false);
    }

    @Override
    public ItemStack buildCard(CardInfo card, boolean exactPrinting) {
        // Two-faced names are " // "-joined; build both faces with the front shown.
        if (card.twoPictured()) {
            String[] names = card.name().split(" // ", 2);
            // Returns a stack with both faces and the front face (0) shown; the exactPrinting flag
            // has no effect on this path.
            return twoFaced(card, names[0].strip(), names[1].strip(), 0);
        }
        return CardStackBuilders.buildScryfallStackFromModel(model(card, exactPrinting), false);
    }

    /**
     * A minimal single-faced {@link ScryfallModels.Card}. Pictures come straight off Scryfall's CDN
     * from the real path, or a named query when no printing id is known.
     */
    private static ScryfallModels.Card model(CardInfo card, boolean exactPrinting) {
        // The image host and the card API, each unless a setting names another.
        String images = System.getProperty("renbefen.scryfallImages", "https://cards.scryfall.io");
        String api = System.getProperty("renbefen.scryfallApi", "https://api.scryfall.com");
        ScryfallModels.Card m = new ScryfallModels.Card();
        // A known id is one longer than two characters, since the CDN path below uses its first
        // two characters as folders.
        boolean known = card.scryfallId() != null && card.scryfallId().length() > 2;
        m.id = known ? card.scryfallId()
                : UUID.nameUUIDFromBytes((card.set() + "/" + card.collectorNumber() + "/" + card.name())
                        .getBytes()).toString();
        // The oracle id simply reuses the printing id; no real oracle id is looked up.
        m.oracleId = m.id;
        m.lang = "en";
        m.name = card.name();
        m.set = card.set();
        m.collectorNumber = card.collectorNumber();
        m.rarity = card.rarity();
        m.layout = "normal";
        m.typeLine = card.typeLine();
        // Both colors and color identity are filled from the single color-identity set.
        m.colors = new ArrayList<>(card.colorIdentity());
        m.colorIdentity = new ArrayList<>(card.colorIdentity());
        m.legalities = new LinkedHashMap<>(card.legalities());
        m.faces = new ArrayList<>();
        m.imageUris = new LinkedHashMap<>();
        if (known) {
            // For example, an id starting "ab" gives the path "/front/a/b/<id>", used for all
            // three image sizes.
            String path = "/front/" + m.id.charAt(0) + "/" + m.id.charAt(1) + "/" + m.id;
            m.imageUris.put("png", images + "/png" + path + ".png");
            m.imageUris.put("large", images + "/large" + path + ".jpg");
            m.imageUris.put("normal", images + "/normal" + path + ".jpg");
        } else if (exactPrinting
                && card.set() != null && !card.set().isBlank()
                && card.collectorNumber() != null && !card.collectorNumber().isBlank()) {
            // Resolve exactly this printing by set and collector number through Scryfall's card API.
            var printed = api + "/cards/" + card.set().toLowerCase(Locale.ROOT)
                    + "/" + URLEncoder.encode(card.collectorNumber(), StandardCharsets.UTF_8)
                    + "?format=image";
            m.imageUris.put("png", printed + "&version=png");
            m.imageUris.put("large", printed + "&version=large");
            m.imageUris.put("normal", printed + "&version=normal");
        } else if (card.name() != null && !card.name().isBlank()) {
            // Otherwise a named query with the exact front-face name.
            var named = api + "/cards/named?format=image&exact="
                    + URLEncoder.encode(card.name().split(" // ")[0], StandardCharsets.UTF_8);
            m.imageUris.put("png", named + "&version=png");
            m.imageUris.put("large", named + "&version=large");
            m.imageUris.put("normal", named + "&version=normal");
        }
        return m;
    }

    @Override
    public ItemStack doubleFaced(ItemStack base, String frontName, String backName, int face) {
        // An already multi-faced stack only has its shown face changed on a copy; the given names
        // are not used then.
        if (faceCount(base) > 1) {
            ItemStack out = base.copy();
            CustomData.update(DataComponents.CUSTOM_DATA, out, tag -> TcgCardMeta.writeFace(tag, face));
            return out;
        }
        CardInfo info = cardInfo(base).orElse(null);
        // A non-card, or a card without a name, is returned unchanged.
        if (info == null) {
            return base;
        }
        return twoFaced(info, frontName, backName, face);
    }

    private static ItemStack twoFaced(CardInfo info, String frontName, String backName, int face) {
        // The image host and the card API, each unless a setting names another.
        String images = System.getProperty("renbefen.scryfallImages", "https://cards.scryfall.io");
        String api = System.getProperty("renbefen.scryfallApi", "https://api.scryfall.com");
        // The front CardInfo keeps only the first " // " part of the type line and a filtered real
        // id, so model gives it the front picture path or a named query.
        CardInfo front = new CardInfo(
                frontName, info.set(), info.collectorNumber(),
                info.typeLine() == null ? "" : info.typeLine().split(" // ")[0],
                info.colorIdentity(), info.legalities(), info.copyLimit(), info.rarity(),
                realId(info.scryfallId()));
        ScryfallModels.Card m = model(front, false);
        ScryfallModels.Card.Face f = new ScryfallModels.Card.Face();
        f.name = frontName;
        f.typeLine = front.typeLine();
        // The front face reuses the picture URLs that model produced for the whole card.
        f.imageUris = new LinkedHashMap<>(m.imageUris);
        ScryfallModels.Card.Face b = new ScryfallModels.Card.Face();
        b.name = backName;
        String[] types = info.typeLine() == null ? new String[0] : info.typeLine().split(" // ");
        // For example, "Creature — Human // Creature — Werewolf" gives the back face "Creature —
        // Werewolf"; a type line without " // " leaves the back type empty.
        b.typeLine = types.length > 1 ? types[1] : "";
        b.imageUris = new LinkedHashMap<>();
        // A real printing id puts the back picture under /back/ with the same two-character
        // folders; otherwise the back is fetched by front-face name with face=back.
        if (!front.scryfallId().isEmpty()) {
            // The back face picture sits under /back/ on the CDN.
            String id = front.scryfallId();
            String path = "/back/" + id.charAt(0) + "/" + id.charAt(1) + "/" + id;
            b.imageUris.put("png", images + "/png" + path + ".png");
            b.imageUris.put("large", images + "/large" + path + ".jpg");
            b.imageUris.put("normal", images + "/normal" + path + ".jpg");
        } else {
            var named = api + "/cards/named?format=image&face=back&exact="
                    + URLEncoder.encode(frontName, StandardCharsets.UTF_8);
            b.imageUris.put("png", named + "&version=png");
            b.imageUris.put("large", named + "&version=large");
            b.imageUris.put("normal", named + "&version=normal");
        }
        m.faces = new ArrayList<>(List.of(f, b));
        // The transform layout and the " // "-joined name mark the result as two-faced. writeFace
        // afterwards selects which face is shown.
        m.layout = "transform";
        m.name = frontName + " // " + backName;
        ItemStack out = CardStackBuilders.buildScryfallStackFromModel(m, false);
        CustomData.update(DataComponents.CUSTOM_DATA, out, tag -> TcgCardMeta.writeFace(tag, face));
        return out;
    }

    @Override
    public boolean setTableCardFace(Entity e, String frontName, String backName, int face) {
        if (!(e instanceof CardDisplayEntity d)) {
            return false;
        }
        // The displayed stack is always reduced to a count of one.
        d.setStack(doubleFaced(d.getStack(), frontName, backName, face).copyWithCount(1));
        return true;
    }

    @Override
    public @Nullable Entity tableCard(Level level, BlockPos support, ItemStack card, Direction facing, boolean tapped) {
        // The probe point is the top-center of the supporting block, which
        // findHorizontalSurfaceOffset uses to locate the surface height.
        Vec3 hit = new Vec3(support.getX() + 0.5, support.getY() + 1.0, support.getZ() + 0.5);
        OptionalDouble offset =
                CardDisplayEntity.findHorizontalSurfaceOffset(level, support, Direction.UP, hit);
        if (offset.isEmpty()) {
            // No usable upward surface means no entity is created.
            return null;
        }
        // The entity is only constructed here and not added to the level; spawning it is left to
        // the caller.
        var display = new CardDisplayEntity(
                level, support, Direction.UP, offset.getAsDouble(), 0.5, offset.getAsDouble(), 0.5);
        // The horizontal facing's 2D data value sets the card's flat yaw step; tapped maps to
        // rotation step 1, untapped to 0.
        display.setFlatYawStep(facing.get2DDataValue());
        display.setStack(card.copyWithCount(1));
        display.setRotStep(tapped ? 1 : 0);
        return display;
    }

    @Override
    public void setTableCardCounters(Entity e, Map<String, Integer> counts, Map<String, String> iconKeys) {
        if (!(e instanceof CardDisplayEntity d)) {
            return;
        }
        ItemStack s = d.getStack().copy();
        // Every existing counter is removed first, so the stack ends up with exactly the counters
        // in counts. An empty map clears them all.
        for (String old : CardCounterNbt.readCounterMap(s).keySet()) {
            CardCounterNbt.removeCounter(s, old);
        }
        counts.forEach((k, v) -> {
            CardCounterNbt.setCounter(s, k, v);
            // A counter without an entry in iconKeys gets the "custom" icon.
            CardCounterNbt.setIcon(s, k, iconKeys.getOrDefault(k, "custom"));
        });
        // Edits are made on a copy and then set back as a whole onto the entity.
        d.setStack(s);
    }

    @Override
    public void setTableCardStack(Entity e, ItemStack card) {
        if (e instanceof CardDisplayEntity d) {
            d.setStack(card.copyWithCount(1));
        }
    }

    @Override
    public void setTableCardAttachments(Entity e, List<Integer> keys, List<ItemStack> attached, List<Boolean> tapped) {
        if (!(e instanceof CardDisplayEntity d)) {
            return;
        }
        // A table card with an empty stack is left unchanged.
        ItemStack host = d.getStack().copy();
        if (host.isEmpty()) {
            return;
        }
        List<CardDisplayAttachmentData.Attachment> list = new ArrayList<>();
        // At most 16 attachments are written. keys and tapped must have at least as many entries
        // as attached, up to that limit, since they are read at the same index.
        for (int i = 0; i < attached.size() && i < 16; i++) {
            // Each attachment id is a name-based UUID of its key, so the same key always maps to
            // the same attachment id across calls.
            UUID id = UUID.nameUUIDFromBytes(
                    ("renbefen-attached-" + keys.get(i)).getBytes(StandardCharsets.UTF_8));
            list.add(new CardDisplayAttachmentData.Attachment(id, attached.get(i), tapped.get(i) ? 1 : 0));
        }
        // The list replaces the host's attachments, so any attachment not passed in is dropped.
        CardDisplayAttachmentData.writeAttachments(host, list);
        d.setStack(host);
    }

    @Override
    public int tableCardAttachmentCount(Entity e) {
        return e instanceof CardDisplayEntity d ? d.getAttachmentCount() : 0;
    }

    @Override
    public boolean isTableCard(Entity e) {
        return e instanceof CardDisplayEntity;
    }

    @Override
    public void setTableCardTapped(Entity e, boolean tapped) {
        if (e instanceof CardDisplayEntity d) {
            d.setRotStep(tapped ? 1 : 0);
        }
    }

    @Override
    public void removeTableCard(Entity e) {
        if (e instanceof CardDisplayEntity d) {
            // The stack is emptied before discarding; any entity passed in is discarded, table
            // card or not.
            d.setStack(ItemStack.EMPTY);
        }
        e.discard();
    }

    /** 99 main slots followed by the bundle, commander and partner slots. */
    static final int DECKBOX_SIZE = 102;
    static final int DECKBOX_MAIN_SLOTS = 99;

    static final int DECKBOX_BUNDLE_SLOT = 99;

    static final int DECKBOX_COMMANDER_SLOT = 100;

    static final int DECKBOX_PARTNER_SLOT = 101;

    @Override
    public boolean isDeckbox(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof DeckboxBlockItem;
    }

    @Override
    public Optional<UUID> deckboxId(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return Optional.empty();
        }
        // A missing, blank or unparsable id string all yield an empty Optional.
        return data.copyTag()
                .getString("mtgcard_deckbox_id")
                .filter(s -> !s.isBlank())
                .flatMap(s -> {
                    try {
                        return Optional.of(UUID.fromString(s));
                    } catch (IllegalArgumentException e) {
                        return Optional.empty();
                    }
                });
    }

    @Override
    public Optional<MTGBridge.DeckboxRecord> readDeckbox(MinecraftServer server, UUID id) {
        // Empty when no stored record exists for the id; otherwise the record's items are padded
        // to 102 copied slots.
        return DeckboxStorage.load(server, server.registryAccess(), id)
                .map(r -> new MTGBridge.DeckboxRecord(id, r.type(), r.name(), padded(r.items())));
    }

    @Override
    public void writeDeckbox(MinecraftServer server, MTGBridge.DeckboxRecord record) {
        NonNullList<ItemStack> items = NonNullList.withSize(DECKBOX_SIZE, ItemStack.EMPTY);
        // Slots past 102 are dropped and missing ones stay empty; each stored stack is a copy.
        for (int i = 0; i < Math.min(DECKBOX_SIZE, record.slots().size()); i++) {
            items.set(i, record.slots().get(i).copy());
        }
        DeckboxStorage.save(server, server.registryAccess(), record.id(), record.type(), record.name(), items);
    }

    @Override
    public MTGBridge.DeckboxRecord readDeckbox(MinecraftServer server, ItemStack deckbox) {
        String type = BuiltInRegistries.ITEM.getKey(deckbox.getItem()).toString();
        String name = deckbox.getHoverName().getString();
        Optional<UUID> id = deckboxId(deckbox);
        if (id.isPresent()) {
            // A stored file takes precedence over anything in the item, and its type and name
            // replace the item's own.
            Optional<DeckboxStorage.Record> file =
                    DeckboxStorage.load(server, server.registryAccess(), id.get());
            if (file.isPresent()) {
                return new MTGBridge.DeckboxRecord(id.get(), file.get().type(), file.get().name(),
                        padded(file.get().items()));
            }
        }
        // Legacy in-item storage: older boxes carry their contents as a CONTAINER component.
        List<ItemStack> slots = padded(List.of());
        ItemContainerContents legacy = deckbox.get(DataComponents.CONTAINER);
        if (legacy != null) {
            NonNullList<ItemStack> tmp = NonNullList.withSize(DECKBOX_SIZE, ItemStack.EMPTY);
            // copyInto fills the 102-slot list from the start, so the result always has the full
            // size.
            legacy.copyInto(tmp);
            slots = new ArrayList<>(tmp);
        }
        // A box never written through storage gets a null id in the record.
        return new MTGBridge.DeckboxRecord(id.orElse(null), type, name, slots);
    }

    @Override
    public void writeDeckbox(MinecraftServer server, ItemStack deckbox, String name, List<ItemStack> slots) {
        // Mint the box's id on first write.
        UUID id = deckboxId(deckbox).orElseGet(() -> {
            UUID fresh = UUID.randomUUID();
            CustomData.update(DataComponents.CUSTOM_DATA, deckbox,
                    t -> t.putString("mtgcard_deckbox_id", fresh.toString()));
            return fresh;
        });
        // The legacy container is removed so later reads take the stored file, not stale in-item
        // contents.
        deckbox.remove(DataComponents.CONTAINER);
        writeDeckbox(server, new MTGBridge.DeckboxRecord(id,
                BuiltInRegistries.ITEM.getKey(deckbox.getItem()).toString(), name, slots));
    }

    @Override
    public void discardDeckboxStorage(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof DeckboxBlockEntity box)) {
            return;
        }
        // Only boxes with a storage id and a running server have a file to delete; a failed delete
        // is ignored and the block stays as is.
        if (box.getStorageId() != null && level.getServer() != null) {
            try {
                Files.deleteIfExists(
                        DeckboxStorage.path(level.getServer(), box.getStorageId()));
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public ItemStack newDeckbox() {
        // Prefers the oak variant, unlike deckbox(), which prefers the plain one. If neither block
        // is registered the result is an empty stack.
        return block("oak_deckbox").or(() -> block("deckbox"))
                .map(b -> new ItemStack(b.asItem()))
                .orElse(ItemStack.EMPTY);
    }

    /** Exactly {@link #DECKBOX_SIZE} entries: {@code items} first, the rest empty. */
    private static List<ItemStack> padded(List<ItemStack> items) {
        List<ItemStack> out = new ArrayList<>(DECKBOX_SIZE);
        for (int i = 0; i < DECKBOX_SIZE; i++) {
            // Items beyond 102 are dropped. For example, 40 items give 40 copies followed by 62
            // empty stacks.
            out.add(i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
        }
        return out;
    }

    @Override
    public List<ItemStack> cardDatabase(ServerPlayer player) {
        List<ItemStack> list = new ArrayList<>();
        // Builds a fresh list from the player's stored intake; changing the list does not change
        // the saved data until saveCardDatabase.
        CardDBState.applyIntakeToList(list, PlayerCardDBState.get(player.level()).getIntake(player.getUUID()));
        return list;
    }

    @Override
    public void saveCardDatabase(ServerPlayer player, List<ItemStack> entries) {
        PlayerCardDBState state = PlayerCardDBState.get(player.level());
        // The whole intake is replaced by a snapshot of the list, and setDirty ensures the saved
        // data is written out.
        state.putIntake(player.getUUID(), CardDBState.snapshotFromList(entries));
        state.setDirty();
    }

    @Override
    public long databaseCount(ItemStack entry) {
        return entry.isEmpty() ? 0L : CardDatabaseCards.databaseCount(entry);
    }

    @Override
    public void setDatabaseCount(ItemStack entry, long count) {
        CardDatabaseCards.setDatabaseCount(entry, count);
    }

    @Override
    public ItemStack extractFromDatabase(ItemStack entry) {
        ItemStack one = CardDatabaseCards.copyForExtraction(entry);
        // Whatever count the copy carries, exactly one card is handed out.
        one.setCount(1);
        return one;
    }

    @Override
    public void depositToDatabase(List<ItemStack> entries, ItemStack card) {
        if (card.isEmpty() || !CardDatabaseCards.canStore(card)) {
            return; // items the database can't store are ignored
        }
        // Top up a matching entry.
        for (ItemStack e : entries) {
            // The first matching entry absorbs the card's full count; the card stack itself is not
            // changed. For example, an entry holding 5 and a matching card of 3 leaves the entry
            // at 8, combined with saturatedAdd.
            if (!e.isEmpty() && CardDatabaseCards.sameDatabaseCard(e, card)) {
                CardDatabaseCards.setDatabaseCount(
                        e, CardDatabaseCards.saturatedAdd(CardDatabaseCards.databaseCount(e), card.getCount()));
                return;
            }
        }
        // No matching entry: fill the first empty slot, else append.
        ItemStack entry = CardDatabaseCards.copyForDatabase(card, card.getCount());
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).isEmpty()) {
                entries.set(i, entry);
                return;
            }
        }
        entries.add(entry);
    }

    @Override
    public ItemStack foil(ItemStack card) {
        // Foilness is written both to MtgCard's own tag and to the shared `tcg_flags` tag.
        CustomData.update(DataComponents.CUSTOM_DATA, card, tag -> {
            tag.putBoolean("mtg_foil", true);
            var flags = tag.getCompound("tcg_flags").orElseGet(CompoundTag::new);
            flags.putBoolean("tcg_foil", true);
            tag.put("tcg_flags", flags);
        });
        return card;
    }

    @Override
    public boolean isFoil(ItemStack card) {
        CustomData data = card.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return false;
        }
        var tag = data.copyTag();
        // Either tag being set counts as foil, so stacks carrying only one of the two flags are
        // still recognised.
        return tag.getBooleanOr("mtg_foil", false)
                || tag.getCompound("tcg_flags").map(f -> f.getBooleanOr("tcg_foil", false)).orElse(false);
    }

    @Override
    public boolean isBooster(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModItems.MTG_PACK);
    }

    @Override
    public Optional<String> boosterSet(ItemStack stack) {
        if (!isBooster(stack)) {
            return Optional.empty();
        }
        String set = PackGenerator.detectPackSetPublic(stack);
        // A missing, blank or "random" set counts as no set; otherwise the code is lower-cased, so
        // "MH3" gives "mh3".
        return (set == null || set.isBlank() || set.equalsIgnoreCase("random"))
                ? Optional.empty()
                : Optional.of(set.toLowerCase(Locale.ROOT));
    }

    @Override
    public ItemStack unstampedBooster() {
        // Carries no set tag, so pack generation sees no stamped set.
        return new ItemStack(ModItems.MTG_PACK);
    }

    @Override
    public ItemStack makeBooster(BoosterPool.BoosterSet set) {
        ItemStack stack = new ItemStack(ModItems.MTG_PACK);
        stampBooster(stack, set);
        return stack;
    }

    @Override
    public void stampBooster(ItemStack stack, BoosterPool.BoosterSet set) {
        // Stamp the wanted set into the pack tag.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // Only the "set" entry is overwritten, and other data already in the pack compound
            // survives a restamp.
            var pack = tag.getCompound(PACK_TAG).orElseGet(CompoundTag::new);
            pack.putString("set", set.code());
            tag.put(PACK_TAG, pack);
        });
        // "NAME Booster [CODE]", color-coded by tier.
        stack.set(
                DataComponents.ITEM_NAME,
                Component.literal(set.name() + " Booster [" + set.code().toUpperCase(Locale.ROOT) + "]")
                        .withStyle(switch (set.tier()) {
                            case COMMON -> ChatFormatting.WHITE;
                            case UNCOMMON -> ChatFormatting.GRAY;
                            case RARE -> ChatFormatting.GOLD;
                            case MYTHIC -> ChatFormatting.RED;
                        }));
        // The custom name is removed because it would otherwise show in place of the item name set
        // above.
        stack.remove(DataComponents.CUSTOM_NAME);
        // A sprite set gets its own item model; otherwise the model is cleared so a restamped
        // stack never keeps an old one.
        if (set.sprite()) {
            stack.set(DataComponents.ITEM_MODEL,
                    Identifier.fromNamespaceAndPath("renbefen", "booster/" + set.code()));
        } else {
            stack.remove(DataComponents.ITEM_MODEL);
        }
    }

    @Override
    public Optional<Block> block(String path) {
        // Looks up a block by path in the mtgcard namespace; empty when no such block is
        // registered.
        return BuiltInRegistries.BLOCK.getOptional(Identifier.fromNamespaceAndPath(MTGCARD, path));
    }

    @Override
    public Optional<Block> deckControl() {
        // The polished deepslate variant is preferred, with the stone one as fallback.
        return block("deck_control_polished_deepslate").or(() -> block("deck_control_stone"));
    }

    @Override
    public Optional<Block> deckbox() {
        return block("deckbox").or(() -> block("oak_deckbox"));
    }

    @Override
    public Optional<Block> graveyard() {
        return block("graveyard");
    }

    @Override
    public Optional<Block> lifePoint() {
        return block("life_point");
    }

    @Override
    public boolean loadLibrary(Level level, BlockPos pos, List<ItemStack> cards) {
        if (!(level.getBlockEntity(pos) instanceof DeckControlBlockEntity deck)) {
            return false;
        }
        // The given cards go under the existing library, and then the whole library, old cards
        // included, is shuffled.
        deck.putCardsOnBottom(new ArrayList<>(cards));
        deck.shuffle();
        return true;
    }

    @Override
    public int libraryCount(Level level, BlockPos pos) {
        // -1 signals that no deck control block entity is at the position.
        return level.getBlockEntity(pos) instanceof DeckControlBlockEntity deck ? deck.getLibraryCount() : -1;
    }

    @Override
    public boolean setLife(Level level, BlockPos pos, int life, String name) {
        if (!(level.getBlockEntity(pos) instanceof LifePointBlockEntity block)) {
            return false;
        }
        // The display name is set before the life total.
        block.setDisplayName(name);
        block.setLife(life);
        return true;
    }

    @Override
    public int life(Level level, BlockPos pos) {
        // Integer.MIN_VALUE signals that no life point block entity is at the position, so a real
        // total of 0 stays distinct.
        return level.getBlockEntity(pos) instanceof LifePointBlockEntity block ? block.getLife() : Integer.MIN_VALUE;
    }

    @Override
    public String cardStoreCurrency() {
        return MtgcardConfig.get().Price_Item; // MtgCard card store
    }

    @Override
    public void setCardStoreCurrency(String itemId) {
        // Only the in-memory config field is changed by this call.
        MtgcardConfig.get().Price_Item = itemId;
    }

    private static String nz(String s) {
        // Turns null into an empty string so CardInfo never receives null text fields.
        return s == null ? "" : s;
    }

    private static Set<String> upper(Set<String> colors) {
        Set<String> out = new LinkedHashSet<>();
        if (colors != null) {
            colors.forEach(c -> out.add(c.toUpperCase(Locale.ROOT)));
        }
        // Codes are upper-cased, and a null set gives an empty one; the result is unmodifiable.
        return Set.copyOf(out);
    }
}
