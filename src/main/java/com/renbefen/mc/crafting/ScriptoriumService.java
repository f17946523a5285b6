/*
 * Serves the Scriptorium screen on the server: it checks each incoming action, runs it, and
 * answers with a full JSON snapshot of the screen. act checks distance and block type, dispatches
 * on the action name to Scriptorium, Collections or Forging, and then always passes the outcome to
 * send. send builds the snapshot with state and ships it as a string only to clients that have the
 * payload channel. state reads the player's inventory, the influence scan around the block, and
 * the player's collection, filtered by the query that came with the request. Nothing is stored
 * between calls, so each packet stands on its own.
 */
package com.renbefen.mc.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.cards.Influences;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.duel.DuelCopies;
import com.renbefen.mc.net.ScriptoriumPayloads;
import com.renbefen.mc.registry.ModBlocks;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The server end of the Scriptorium screen. Every action the screen makes goes
 * through here and the result comes back as one {@link ScriptoriumPayloads.State}
 * packet describing the whole screen.
 *
 * <p>Actions are only carried out when the named position really holds a
 * Scriptorium and the requester is within reach of it.
 */
public final class ScriptoriumService {
    private ScriptoriumService() {}

    /** The collection listing is capped; search is how you reach the rest. */
    static final int LISTED = 150;

    /**
     * Reach in blocks, measured from the block centre; act compares squared distances, so the
     * limit is 64.
     */
    private static final double REACH = 8.0;

    /** Sends the screen's first state: counts, collection, nothing said yet. */
    public static void open(ServerPlayer p, BlockPos at) {
        // An empty query lists the whole collection, and a null outcome leaves "ok" and "message"
        // out of the snapshot.
        send(p, at, "", null);
    }

    /** One screen action (shred / transmute / reprint / forge), then the new state. */
    public static void act(ServerPlayer p, ScriptoriumPayloads.Act request) {
        BlockPos at = request.at();
        // Both a distant player and a position that no longer holds a Scriptorium get the same
        // too-far message, and no state is sent back.
        if (p.distanceToSqr(Vec3.atCenterOf(at)) > REACH * REACH
                || !p.level().getBlockState(at).is(ModBlocks.SCRIPTORIUM.get())) {
            p.sendOverlayMessage(Component.translatable("renbefen.reprint.too_far")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        Scriptorium.Outcome done = switch (request.action()) {
            case "shred" -> {
                var slots = p.getInventory().getNonEquipmentItems();
                // An unparsable argument becomes -1, which fails the bounds check and sends an
                // empty stack to shredding.
                int slot = parse(request.arg());
                yield Scriptorium.shredding(p,
                        slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY);
            }
            case "transmute" -> Scriptorium.transmuting(p, request.arg(),
                    new Random(p.getRandom().nextLong()), null, at);
            case "reprint" -> Collections.reprint(p, request.arg());
            case "forge" -> {
                var slots = p.getInventory().getNonEquipmentItems();
                int slot = parse(request.arg());
                yield slot >= 0 && slot < slots.size()
                        ? Forging.forging(p, slots.get(slot), at)
                        : new Scriptorium.Outcome(false,
                                Component.translatable("renbefen.forging.nothing"));
            }
            // An unknown action name yields no outcome, and the screen is only refreshed.
            default -> null;
        };
        // The request's query is sent back unchanged, so the collection stays filtered the way the
        // screen had it.
        send(p, at, request.query(), done);
    }

    /**
     * Returns -1 for anything that is not an integer; the callers treat that as an out-of-range
     * slot.
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Best-effort: a client without the channel gets nothing. */
    static void send(ServerPlayer p, BlockPos at, String query, Scriptorium.@Nullable Outcome done) {
        // The check for a null connection comes first because hasChannel is called on it.
        if (p.connection == null
                || !p.connection.hasChannel(ScriptoriumPayloads.State.TYPE)) return;
        PacketDistributor.sendToPlayer(p,
                new ScriptoriumPayloads.State(state(p, at, query, done).toString()));
    }

    /**
     * The screen's entire model, as one JSON document: dust and paper counts, active
     * influences, the cards and forgeable stacks in the inventory, the filtered
     * collection with reprint costs, and the outcome of the last action, if any.
     */
    public static JsonObject state(ServerPlayer p, BlockPos at, String query,
                                   Scriptorium.@Nullable Outcome done) {
        JsonObject o = new JsonObject();
        o.addProperty("x", at.getX());
        o.addProperty("y", at.getY());
        o.addProperty("z", at.getZ());
        o.addProperty("query", query);

        JsonObject dust = new JsonObject();
        // One count per dust colour key, so the screen always gets every colour, including zeros.
        for (String c : Scriptorium.DUST.keySet()) {
            dust.addProperty(c, Scriptorium.count(p, Scriptorium.dustItem(c)));
        }
        o.add("dust", dust);
        o.addProperty("paper", Scriptorium.count(p, Items.PAPER));
        o.addProperty("creative", p.isCreative());

        // Active influences per colour, with their factors rounded to two places.
        JsonObject influences = new JsonObject();
        for (String c : Scriptorium.DUST.keySet()) {
            var list = new JsonArray();
            // Each call rescans the whole cube around the block, so the scan runs once per dust
            // colour on every state build.
            for (var a : ScriptoriumInfluence.active(p.level(), at, c)) {
                JsonObject i = new JsonObject();
                i.addProperty("label", a.influence().label());
                // Rounds to two places, for example 1.256 becomes round(125.6) = 126, which is
                // sent as 1.26.
                i.addProperty("x", Math.round(a.factor() * 100) / 100.0);
                list.add(i);
            }
            // Colours with nothing active are left out rather than sent as empty arrays.
            if (!list.isEmpty()) influences.add(c, list);
        }
        o.add("influences", influences);

        // The held slot first, then the rest in inventory order.
        JsonArray cards = new JsonArray();
        var items = p.getInventory().getNonEquipmentItems();
        int held = p.getInventory().getSelectedSlot();
        // Pass 0 emits only the selected slot, and pass 1 emits every other slot in index order;
        // if the selected index holds no card, pass 0 adds nothing.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < items.size(); i++) {
                if ((i == held) != (pass == 0)) continue;
                ItemStack s = items.get(i);
                if (!MTGBridge.isCard(s)) continue;
                Optional<CardInfo> info = MTGBridge.cardInfo(s);
                // Card items whose info cannot be read are skipped instead of shown with blank
                // fields.
                if (info.isEmpty()) continue;
                JsonObject c = new JsonObject();
                c.addProperty("slot", i);
                c.addProperty("name", s.getHoverName().getString());
                c.addProperty("count", s.getCount());
                // A card with no rarity is reported as common.
                c.addProperty("rarity", info.get().rarity() == null
                        ? "common" : info.get().rarity().toLowerCase(Locale.ROOT));
                c.add("dust", counts(ScriptoriumValues.dustFor(info.get())));
                price(c, RenbefenData.cardPrice(info.get().name()));
                // Duel copies are flagged for the screen.
                if (DuelCopies.isCopy(s)) c.addProperty("copy", true);
                cards.add(c);
            }
        }
        o.add("cards", cards);

        // The forge pane: every stack Forging can preview, held slot first, with its
        // result and optional note.
        JsonArray forge = new JsonArray();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < items.size(); i++) {
                if ((i == held) != (pass == 0)) continue;
                ItemStack s = items.get(i);
                // Only stacks that Forging can preview appear; an empty Optional hides the slot.
                Optional<Forging.Row> row = Forging.preview(p, s);
                if (row.isEmpty()) continue;
                JsonObject f = new JsonObject();
                f.addProperty("slot", i);
                f.addProperty("name", s.getHoverName().getString());
                f.addProperty("count", s.getCount());
                // A result that fails to encode leaves "makes" out instead of failing the whole
                // snapshot.
                component(p, row.get().makes()).ifPresent(m -> f.add("makes", m));
                if (row.get().note() != null) {
                    component(p, row.get().note()).ifPresent(m -> f.add("note", m));
                }
                f.addProperty("ok", row.get().ok());
                forge.add(f);
            }
        }
        o.add("forge", forge);

        // The collection list: sorted, filtered server-side, capped; "found" counts
        // every match, listed or not.
        String q = query.strip().toLowerCase(Locale.ROOT);
        JsonArray listed = new JsonArray();
        int found = 0;
        // The TreeMap orders entries by natural String order, so names with capitals sort ahead of
        // lowercase ones.
        for (var e : new TreeMap<>(Collections.of(p)).entrySet()) {
            if (!q.isEmpty() && !e.getKey().toLowerCase(Locale.ROOT).contains(q)) continue;
            // found goes up for every match, even past the cap; with 200 matches, 150 are listed
            // and found reads 200.
            if (found++ >= LISTED) continue;
            JsonObject c = new JsonObject();
            c.addProperty("name", e.getKey());
            c.add("cost", counts(Collections.reprintCost(e.getValue())));
            price(c, RenbefenData.cardPrice(e.getKey()));
            listed.add(c);
        }
        JsonObject collection = new JsonObject();
        // size is the whole collection, regardless of the query.
        collection.addProperty("size", Collections.of(p).size());
        collection.addProperty("found", found);
        collection.add("cards", listed);
        o.add("collection", collection);

        // ok and message appear only after an action; if the message fails to encode, ok is sent
        // on its own.
        if (done != null) {
            o.addProperty("ok", done.ok());
            ComponentSerialization.CODEC
                    .encodeStart(p.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                            done.message())
                    .result().ifPresent(m -> o.add("message", m));
        }
        return o;
    }

    /** A component serialized to JSON, if it encodes. */
    private static Optional<JsonElement> component(ServerPlayer p, Component c) {
        return ComponentSerialization.CODEC
                .encodeStart(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), c)
                .result();
    }

    /**
     * Key order follows the map given, so LinkedHashMap results keep the colour order.
     */
    private static JsonElement counts(Map<String, Integer> dust) {
        JsonObject o = new JsonObject();
        dust.forEach(o::addProperty);
        return o;
    }

    /**
     * An unknown price leaves "usd" out rather than sending zero.
     */
    private static void price(JsonObject c, OptionalDouble usd) {
        if (usd.isPresent()) c.addProperty("usd", usd.getAsDouble());
    }
}
