/*
 * Works out which blocks near a Scriptorium feed each entry of an influences table and turns the
 * result into per-card weight functions. matches tests one block against one spec. counts scans a
 * cube around the Scriptorium and tallies matches per influence. active pairs those tallies with
 * the data-driven table for one colour, and weights wraps the outcome as a function over cards.
 * clientTable separately loads the jar's copy of the table once and keeps it in the volatile field
 * for later calls.
 */
package com.renbefen.mc.crafting;

import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.cards.Influences;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.data.RenbefenData;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Scriptorium's influences: which blocks around it count towards the entries of
 * the influences table ({@code data/renbefen/scriptorium/influences.json}), and the
 * card weights {@link Influences#factor} derives from them.
 *
 * <p>{@code clientTable()} reads the table from the mod jar and caches it.
 */
public final class ScriptoriumInfluence {
    private ScriptoriumInfluence() {}

    /** Tags are resolved once per id. */
    private static final Map<String, TagKey<Block>> TAGS = new ConcurrentHashMap<>();

    /**
     * Jar copy of the table, set by clientTable; null until the first call, and it stays
     * Influences.NONE after a failed read so the jar is never read again.
     */
    private static volatile Influences client;

    /** True if {@code state} is {@code spec}: {@code #namespace:tag} or a block id. */
    public static boolean matches(BlockState state, String spec) {
        // A leading hash marks a tag; the cache key keeps the hash, so "#minecraft:logs" and its
        // parsed TagKey are stored once and reused by every later scan.
        if (spec.startsWith("#")) {
            // A malformed id makes Identifier.parse throw inside computeIfAbsent, so nothing is
            // cached and the exception reaches the caller.
            var tag = TAGS.computeIfAbsent(spec, s -> TagKey.create(
                    Registries.BLOCK, Identifier.parse(s.substring(1))));
            return state.is(tag);
        }
        // Compares the full registry key, so a spec must carry its namespace: "minecraft:oak_log"
        // matches, while "oak_log" never does.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(spec);
    }

    /**
     * Counts, for the Scriptorium at {@code at}, how many non-air blocks within the
     * table's reach match each of the table's influences. The Scriptorium itself is
     * skipped, and a block counts at most once per influence.
     */
    public static int[] counts(BlockGetter level, BlockPos at, Influences table) {
        // One slot per influence, in table order; active reads them back by that index.
        int[] counts = new int[table.influences().size()];
        int r = table.reach();
        // Scans a cube of side 2r+1 centred on the Scriptorium, so reach 2 covers 125 positions
        // and 124 are checked; reach 0 checks nothing and returns all zeros.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-r, -r, -r), at.offset(r, r, r))) {
            if (pos.equals(at)) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            for (int i = 0; i < counts.length; i++) {
                for (String spec : table.influences().get(i).blocks()) {
                    // The break stops further specs of the same influence once one matches, but
                    // the block is still tested against every other influence and may count
                    // towards several.
                    if (matches(state, spec)) { counts[i]++; break; }
                }
            }
        }
        return counts;
    }

    /** The influences touching {@code color} with the scan at hand. */
    public static List<Influences.Active> active(BlockGetter level, BlockPos at, String color) {
        // Counting here uses the data-driven table, not the jar copy that clientTable returns.
        Influences table = RenbefenData.influences();
        return table.active(counts(level, at, table), color);
    }

    /**
     * Per-card weights from {@link Influences#factor}. When nothing touches
     * {@code color} the factor is exactly 1 for every card.
     */
    public static ToDoubleFunction<CardInfo> weights(BlockGetter level, BlockPos at, String color) {
        List<Influences.Active> active = active(level, at, color);
        // With nothing active, every card gets the constant 1 and no tag lookup runs.
        if (active.isEmpty()) return c -> 1.0;
        return c -> Influences.factor(active, tagsOf(c));
    }

    /** The tags a card answers to: its type-line tags plus its data tags. */
    static Set<String> tagsOf(CardInfo card) {
        // A LinkedHashSet drops duplicates and keeps the type-line tags ahead of the data tags.
        Set<String> out = new LinkedHashSet<>(Influences.typeTags(card.typeLine()));
        out.addAll(RenbefenData.cardTags(card.name()));
        return out;
    }

    /** The influences table, from the mod jar, cached. */
    public static Influences clientTable() {
        Influences table = client;
        if (table != null) return table;
        try (InputStream in = ScriptoriumInfluence.class
                .getResourceAsStream("/data/renbefen/scriptorium/influences.json")) {
            // A missing resource also yields NONE, and that is cached just like a parsed table.
            table = in == null ? Influences.NONE
                    : Influences.parse(JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception e) {
            RenbefenMod.LOGGER.warn("Couldn't read the Scriptorium's influences: {}", e.toString());
            table = Influences.NONE;
        }
        return client = table;
    }
}
