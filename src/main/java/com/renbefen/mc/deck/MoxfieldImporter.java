package com.renbefen.mc.deck;

import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.DeckAssembly;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.deck.FreeImports;
import com.renbefen.mc.core.deck.MoxfieldDeck;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.duel.DuelCopies;
import com.renbefen.mc.registry.ModAttachments;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Paste import: fetch a public Moxfield deck and overwrite the held deckbox
 *  with the cards listed. Three modes:
 *    COMPLETE — every card must already be owned (deckbox / bundles /
 *               card database / inventory); nothing happens otherwise
 *    PARTIAL  — place what is found, report the shortfall as a to-do list
 *    FREE     — conjure the full list, limited by a per-player import count
 *
 *  A non-creative COMPLETE or PARTIAL import only gathers cards the player owns —
 *  in the deckbox, in bundles, as a physical item in the inventory, or on a
 *  database sheet (MTGBridge.extractFromDatabase takes the card out of it).
 *  A creative player (hasInfiniteMaterials) is conjured every listed card.
 *  Taken cards are split out of their source stacks only after the plan is made,
 *  and a refused COMPLETE changes nothing. Whatever currently sits in the deckbox
 *  is swept back into the card database along the way. */
public final class MoxfieldImporter {

    public enum Mode { COMPLETE, PARTIAL, FREE }

    private MoxfieldImporter() {}

    /** Outcome of an assembly. */
    public record Result(boolean changed, int placed, int wanted, List<DeckAssembly.Missing<MoxfieldDeck.Board>> missing,
                         Optional<DeckValidator.Result> legality, String error, int skippedSideboard) {
        static Result failed(String msg) { return new Result(false, 0, 0, List.of(), Optional.empty(), msg, 0); }
    }

    // ---- async gate (HTTP must never block the server tick) ----

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final java.util.Map<UUID, Long> COOLDOWN = new java.util.HashMap<>();
    private static final long COOLDOWN_MS = 10_000;

    public static void importAsync(ServerPlayer player, String urlOrId, Mode mode) {
        // The configured access level is checked first.
        switch (RenbefenConfig.DECK_IMPORT.get()) {
            case NOBODY -> { tell(player, Component.translatable("renbefen.import.disabled").withStyle(ChatFormatting.RED)); return; }
            case OPERATORS -> {
                if (!player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER)) {
                    tell(player, Component.translatable("renbefen.import.operators_only").withStyle(ChatFormatting.RED)); return;
                }
            }
            default -> {}
        }
        // The free allowance applies to non-creative players only — creative imports
        // never consume the quota. The budget is checked before fetching.
        if (mode == Mode.FREE && !player.hasInfiniteMaterials()) {
            int free = RenbefenConfig.FREE_DECK_IMPORTS.get();
            // The quota is checked here and again when the fetch completes. It is incremented
            // after a completed import that changed the deckbox.
            if (!FreeImports.allowed(player.getData(ModAttachments.FREE_IMPORTS_USED.get()), free)) {
                tell(player, Component.translatable(free == 0
                        ? "renbefen.import.free_off" : "renbefen.import.free_used_up", free)
                    .withStyle(ChatFormatting.RED));
                return;
            }
        }
        Optional<String> id = MoxfieldDeck.parseId(urlOrId);
        if (id.isEmpty()) { tell(player, Component.translatable("renbefen.import.bad_url", urlOrId).withStyle(ChatFormatting.RED)); return; }
        if (Deckboxes.held(player).isEmpty()) { tell(player, Component.translatable("renbefen.import.hold_deckbox").withStyle(ChatFormatting.RED)); return; }
        long now = System.currentTimeMillis();
        Long last = COOLDOWN.get(player.getUUID());
        if (last != null && now - last < COOLDOWN_MS) {
            // The wait is rounded up to whole seconds. For example, after 3,500 ms it is (10,000 −
            // 3,500) / 1000 + 1 = 7.
            tell(player, Component.translatable("renbefen.import.cooldown", (COOLDOWN_MS - (now - last)) / 1000 + 1).withStyle(ChatFormatting.YELLOW));
            return;
        }
        // The timestamp is stored before the fetch starts, so a failed or refused import still
        // holds the player off for the full 10 seconds.
        COOLDOWN.put(player.getUUID(), now);
        tell(player, Component.translatable("renbefen.import.fetching", id.get()).withStyle(ChatFormatting.GRAY));

        MinecraftServer server = player.level().getServer();
        UUID who = player.getUUID();
        // The fetch completes off the server thread. server.execute moves the rest onto the server
        // thread, where inventories and attachments can be changed.
        fetch(id.get()).whenComplete((deck, err) -> server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(who);
            // The player is looked up again by UUID. If they have logged out, the result is
            // dropped and no free import is counted.
            if (p == null) return;
            if (err != null) {
                RenbefenMod.LOGGER.warn("Moxfield import {} failed", id.get(), err);
                tell(p, Component.translatable("renbefen.import.fetch_failed", rootMessage(err)).withStyle(ChatFormatting.RED));
                return;
            }
            // Re-find the box at completion: it may have moved during the fetch.
            Optional<Deckboxes.Deck> target = Deckboxes.held(p);
            // The box is looked up again here, because the player may no longer hold it when the
            // fetch completes.
            if (target.isEmpty()) { tell(p, Component.translatable("renbefen.import.hold_deckbox").withStyle(ChatFormatting.RED)); return; }
            if (mode == Mode.FREE && !p.hasInfiniteMaterials()) {
                int free = RenbefenConfig.FREE_DECK_IMPORTS.get();
                if (!FreeImports.allowed(p.getData(ModAttachments.FREE_IMPORTS_USED.get()), free)) {
                    tell(p, Component.translatable(free == 0
                            ? "renbefen.import.free_off" : "renbefen.import.free_used_up", free)
                        .withStyle(ChatFormatting.RED));
                    return;
                }
            }
            Result r = assemble(p, target.get().item(), deck, mode);
            // A free import is counted only when it changed the deckbox of a non-creative player.
            if (mode == Mode.FREE && r.changed() && !p.hasInfiniteMaterials()) {
                // The quota is counted only when the deckbox changed and the player is
                // non-creative.
                p.setData(ModAttachments.FREE_IMPORTS_USED.get(), p.getData(ModAttachments.FREE_IMPORTS_USED.get()) + 1);
            }
            report(p, deck, r, mode);
        }));
    }

    /** Asynchronous fetch of the public deck JSON. */
    static CompletableFuture<MoxfieldDeck> fetch(String publicId) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(MoxfieldDeck.apiUrl(publicId)))
            .header("User-Agent", "Shandalaresque/renbefen (Minecraft mod; deck import)")
            .header("Accept", "application/json")
            .timeout(Duration.ofSeconds(20)).GET().build();
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(r -> {
            // Exceptions thrown here reach importAsync as err and are reported as a fetch failure.
            if (r.statusCode() == 404) throw new IllegalStateException("deck not found (is it public?)");
            if (r.statusCode() != 200) throw new IllegalStateException("Moxfield answered HTTP " + r.statusCode());
            return MoxfieldDeck.parse(JsonParser.parseString(r.body()).getAsJsonObject());
        });
    }

    /** Origin of a gathered card, so the executor never re-resolves a handle. */
    sealed interface Src {
        /**
         * Each handle is an index into the snapshots made in assemble: oldSlots, oldBundle, db,
         * the inventory, or a bundle held in an inventory slot.
         */
        record BoxSlot(int slot) implements Src {}
        record BoxBundle(int index) implements Src {}
        record Db(int index) implements Src {}
        record Inv(int slot) implements Src {}
        record InvBundle(int slot, int index) implements Src {}
    }

    /** Gathers (or conjures) cards per {@code mode} and places them into the held
     *  deckbox. A non-creative player in COMPLETE or PARTIAL mode gathers owned cards;
     *  a creative player (hasInfiniteMaterials) or a FREE import is conjured the full
     *  list. Never touches inventory on a refused COMPLETE. */
    public static Result assemble(ServerPlayer player, ItemStack deckbox, MoxfieldDeck listed, Mode mode) {
        MinecraftServer server = player.level().getServer();

        // Strip the sideboard for formats that allow none.
        Optional<GameFormat> format = RenbefenData.formats().get(listed.formatId());
        // An unknown format id keeps the sideboard and yields no legality result.
        boolean noSideboard = format.map(f -> f.sideboardMax() == 0).orElse(false);
        int skippedSideboard = noSideboard ? listed.sideboardCount() : 0;
        MoxfieldDeck deck = noSideboard ? listed.withoutSideboard() : listed;

        // This check comes before the deckbox or database is read, so a refusal changes nothing.
        if (player.containerMenu != player.inventoryMenu)
            return Result.failed("Close the open screen first (your Card Database may be open).");

        int mainQty = 0, cmdQty = 0;
        for (MoxfieldDeck.Line l : deck.lines()) {
            if (l.board() == MoxfieldDeck.Board.MAIN) mainQty += l.qty();
            if (l.board() == MoxfieldDeck.Board.COMMANDER) cmdQty += l.qty();
        }
        // Only main and commander counts are limited here. Sideboard lines are not counted against
        // these limits.
        if (mainQty > MTGBridge.DECKBOX_MAIN_SLOTS || cmdQty > 2)
            return Result.failed("That list doesn't fit in a deckbox (99 main cards, 2 commanders).");

        MTGBridge.DeckboxRecord box = MTGBridge.readDeckbox(server, deckbox);
        List<ItemStack> oldSlots = new ArrayList<>(box.slots());
        // Slot 99 holds the deckbox's bundle.
        List<ItemStack> oldBundle = new ArrayList<>(Deckboxes.bundleCards(oldSlots.get(MTGBridge.DECKBOX_BUNDLE_SLOT)));

        List<ItemStack> commanders = new ArrayList<>(), main = new ArrayList<>(), side = new ArrayList<>();
        List<ItemStack> db = MTGBridge.cardDatabase(player);
        boolean dbChanged = false;
        int wanted = deck.cardCount();
        List<DeckAssembly.Missing<MoxfieldDeck.Board>> missing = List.of();

        // Creative players and FREE imports are conjured every listed card. The old deckbox
        // contents are still swept into the database below.
        if (player.hasInfiniteMaterials() || mode == Mode.FREE) {
            // Every listed card is spawned; no main inventory mutation.
            for (MoxfieldDeck.Line l : deck.lines()) {
                ItemStack card = MTGBridge.buildCard(l.card());
                // Each conjured copy is a separate stack of 1.
                for (int i = 0; i < l.qty(); i++) target(l.board(), commanders, main, side).add(card.copyWithCount(1));
            }
        } else {
            // --- gather real assets only ---
            Inventory inv = player.getInventory();
            List<DeckAssembly.Owned<Src>> owned = new ArrayList<>();
            for (int i = 0; i < oldSlots.size(); i++)
                if (i != MTGBridge.DECKBOX_BUNDLE_SLOT) own(owned, oldSlots.get(i), oldSlots.get(i).getCount(), new Src.BoxSlot(i));
            for (int i = 0; i < oldBundle.size(); i++)
                own(owned, oldBundle.get(i), oldBundle.get(i).getCount(), new Src.BoxBundle(i));
            // Database counts are long and are clamped for the planner. For example, 3,000,000,000
            // becomes 2,147,483,647.
            for (int i = 0; i < db.size(); i++) own(owned, db.get(i), (int) Math.min(Integer.MAX_VALUE, MTGBridge.databaseCount(db.get(i))), new Src.Db(i));
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                // Duel copies are never gathered, whether loose or inside their slot's bundle.
                if (DuelCopies.isCopy(s)) continue;
                // A slot is checked both as a card and as a bundle. A stack that is neither
                // contributes nothing.
                if (MTGBridge.isCard(s)) own(owned, s, s.getCount(), new Src.Inv(i));
                List<ItemStack> inBundle = Deckboxes.bundleCards(s);
                for (int j = 0; j < inBundle.size(); j++)
                    if (!DuelCopies.isCopy(inBundle.get(j))) own(owned, inBundle.get(j), inBundle.get(j).getCount(), new Src.InvBundle(i, j));
            }

            List<DeckAssembly.Need<MoxfieldDeck.Board>> needs = deck.lines().stream()
                .map(l -> new DeckAssembly.Need<>(l.card().name(), l.card().set(), l.card().collectorNumber(), l.qty(), l.board())).toList();
            DeckAssembly.Plan<Src, MoxfieldDeck.Board> plan = DeckAssembly.plan(needs, owned);
            missing = plan.missing();

            // A refused COMPLETE import returns here, before any stack is split or any database
            // sheet is touched, so the deckbox, database and inventory all stay exactly as they
            // were.
            if (mode == Mode.COMPLETE && !missing.isEmpty())
                return new Result(false, 0, wanted, missing, Optional.empty(), "", skippedSideboard);
            // A PARTIAL import that owns no listed card returns unchanged, with an error message.
            if (plan.takes().isEmpty())
                return new Result(false, 0, wanted, missing, Optional.empty(), "You own none of these cards.", skippedSideboard);

            // --- execute: split taken stacks, debit database quantities ---
            Map<Integer, List<ItemStack>> invBundles = new java.util.HashMap<>();
            Map<Integer, Long> dbTaken = new java.util.HashMap<>();
            for (DeckAssembly.Take<Src, MoxfieldDeck.Board> t : plan.takes()) {
                List<ItemStack> into = target(t.board(), commanders, main, side);
                for (int n = 0; n < t.qty(); n++) {
                    switch (t.handle()) {
                        case Src.BoxSlot b -> into.add(oldSlots.get(b.slot()).split(1));
                        case Src.BoxBundle b -> into.add(oldBundle.get(b.index()).split(1));
                        // Sheet counts are not changed inside the loop. Takes per sheet are
                        // tallied here and debited once below.
                        case Src.Db d -> { into.add(MTGBridge.extractFromDatabase(db.get(d.index()))); dbTaken.merge(d.index(), 1L, Long::sum); }
                        case Src.Inv s -> into.add(inv.getItem(s.slot()).split(1));
                        // An inventory bundle is copied on first use and split in that copy.
                        // Emptied entries stay in place until the write-back, so later InvBundle
                        // indices still point at the right card.
                        case Src.InvBundle s -> into.add(invBundles.computeIfAbsent(s.slot(),
                            k -> new ArrayList<>(Deckboxes.bundleCards(inv.getItem(k)))).get(s.index()).split(1));
                    }
                }
                if (t.handle() instanceof Src.Db) dbChanged = true;
            }
            // Debit each touched database sheet once; an emptied sheet is removed.
            dbTaken.forEach((idx, taken) -> {
                // For example, a sheet holding 4 with 3 taken keeps 1. With 4 taken it becomes
                // ItemStack.EMPTY.
                long left = MTGBridge.databaseCount(db.get(idx)) - taken;
                if (left > 0) MTGBridge.setDatabaseCount(db.get(idx), left);
                else db.set(idx, ItemStack.EMPTY);
            });
            // Each touched inventory bundle is rebuilt once, without its emptied entries.
            invBundles.forEach((slot, cards) -> inv.setItem(slot, Deckboxes.bundleOf(cards.stream().filter(c -> !c.isEmpty()).toList())));
        }

        List<ItemStack> layout = Deckboxes.layout(commanders, main, side).orElseThrow();

        // --- re-place: old deckbox contents go back to the database (never lost) ---
        List<ItemStack> leftovers = new ArrayList<>();
        // This runs after the takes, so split(1) has already shrunk each taken stack. Only the
        // untaken remainder goes back to the database, and nothing is deposited twice. In the
        // creative or FREE path nothing was taken, so the whole old content is deposited.
        for (int i = 0; i < oldSlots.size(); i++)
            if (i != MTGBridge.DECKBOX_BUNDLE_SLOT && MTGBridge.isCard(oldSlots.get(i))) leftovers.add(oldSlots.get(i));
        oldBundle.stream().filter(MTGBridge::isCard).forEach(leftovers::add);
        for (ItemStack l : leftovers) {
            MTGBridge.depositToDatabase(db, l);
            dbChanged = true;
        }
        // The database is saved only when a sheet was debited or something was deposited.
        if (dbChanged) MTGBridge.saveCardDatabase(player, db);

        // Only unnamed boxes take the imported name (a player-renamed box keeps theirs).
        if (!deckbox.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME) && !deck.name().isBlank())
            deckbox.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                Component.literal(deck.name()));
        // If the list's name is blank, the box keeps its stored name.
        MTGBridge.writeDeckbox(server, deckbox, deck.name().isBlank() ? box.name() : deck.name(), layout);
        DeckboxNames.remember(server, deckbox);

        Optional<DeckValidator.Result> legality = format.map(f -> DeckValidator.validate(Deckboxes.toDeckList(layout), f));
        int placed = commanders.size() + main.size() + side.size();
        return new Result(true, placed, wanted, missing, legality, "", skippedSideboard);
    }

    private static List<ItemStack> target(MoxfieldDeck.Board b, List<ItemStack> cmd, List<ItemStack> main, List<ItemStack> side) {
        return switch (b) {
            case COMMANDER -> cmd;
            case MAIN -> main;
            case SIDEBOARD -> side;
        };
    }

    private static void own(List<DeckAssembly.Owned<Src>> out, ItemStack stack, int count, Src where) {
        // Stacks with a zero or negative count, non-cards, and cards without cardInfo are never
        // offered to the planner.
        if (count <= 0 || !MTGBridge.isCard(stack)) return;
        MTGBridge.cardInfo(stack).ifPresent(c ->
            out.add(new DeckAssembly.Owned<>(c.name(), c.set(), c.collectorNumber(), count, where)));
    }

    public static void report(ServerPlayer p, MoxfieldDeck deck, Result r, Mode mode) {
        if (!r.error().isEmpty()) {
            tell(p, Component.translatable("renbefen.import.failed", deck.name(), r.error()).withStyle(ChatFormatting.RED));
            return;
        }
        // With no error and no change, this was a refused COMPLETE import. The shortfall is listed
        // with a hint toward PARTIAL.
        if (!r.changed()) {
            tell(p, Component.translatable("renbefen.import.incomplete", deck.name(),
                r.missing().stream().mapToInt(DeckAssembly.Missing::qty).sum(), r.wanted()).withStyle(ChatFormatting.GOLD));
            listMissing(p, r);
            tell(p, Component.translatable("renbefen.import.partial_hint").withStyle(ChatFormatting.GRAY));
            return;
        }
        tell(p, Component.translatable(p.hasInfiniteMaterials() || mode == Mode.FREE
                    ? "renbefen.import.done_creative" : "renbefen.import.done",
                deck.name(), r.placed(), r.wanted()).withStyle(ChatFormatting.GREEN));
        if (mode == Mode.FREE && !p.hasInfiniteMaterials()) {
            int left = FreeImports.remaining(p.getData(ModAttachments.FREE_IMPORTS_USED.get()),
                RenbefenConfig.FREE_DECK_IMPORTS.get());
            // A negative remaining count selects the unlimited message.
            tell(p, Component.translatable(left < 0
                    ? "renbefen.import.free_unlimited" : "renbefen.import.free_left", left)
                .withStyle(ChatFormatting.GRAY));
        }
        if (r.skippedSideboard() > 0)
            tell(p, Component.translatable("renbefen.import.skipped_sideboard", r.skippedSideboard()).withStyle(ChatFormatting.GRAY));
        if (!r.missing().isEmpty()) listMissing(p, r);
        r.legality().ifPresent(v -> {
            if (v.legal()) tell(p, Component.translatable("renbefen.deck.legal", v.format().name()).withStyle(ChatFormatting.GREEN));
            else tell(p, Component.translatable("renbefen.deck.illegal", v.format().name(), v.problems().size()).withStyle(ChatFormatting.GOLD));
        });
    }

    private static void listMissing(ServerPlayer p, Result r) {
        // Only the first 12 missing lines are named. For example, with 15 missing lines, 12 are
        // shown followed by "… (3 more)".
        String list = r.missing().stream().limit(12).map(m -> m.qty() + "× " + m.name()).collect(Collectors.joining(", "));
        if (r.missing().size() > 12) list += ", … (" + (r.missing().size() - 12) + " more)";
        tell(p, Component.translatable("renbefen.import.missing", list).withStyle(ChatFormatting.RED));
    }

    private static String rootMessage(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }

    private static void tell(ServerPlayer p, Component c) { p.sendSystemMessage(c); }
}
