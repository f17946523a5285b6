/*
 * Builds locked filled maps that mark the area around a structure with a red ring. nearest
 * resolves ids and tags through structures and asks the chunk generator for the closest match;
 * depth and named turn the found structure into wording for a message. circled picks a drifted
 * centre, lets frame choose the scale and ring radius, creates blank locked map data aligned to
 * that scale, fills it with the biome preview and only then inks the ring with ring, so the ring's
 * pixels are written last. The data is registered under a fresh map id and marked dirty.
 */
package com.renbefen.mc.progress;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Locked maps with a hand-drawn red ring around a site.
 *
 * <p>The ring is centred on a point drifted away from the site, so the map narrows the search without giving
 * the exact location away. The map scale is chosen so the ring fits the frame.
 */
final class MissionMaps {
    /** Default ring radius in blocks. */
    static final int RADIUS = 96;
    /** Default maximum distance of the ring's centre from the site. */
    static final int DRIFT = 48;
    /** Search radius, in chunks, passed to the chunk generator's {@code findNearestMapStructure}. */
    static final int SEARCH = 100;
    /** Below this share of the map's area the ring is enlarged to {@link #GROWN_SHARE}. */
    static final double MIN_SHARE = 0.10;

    /** Largest share of the map's area a ring may cover at a given scale. */
    static final double MAX_SHARE = 0.25;

    /** The share of the map's area an enlarged ring covers. */
    static final double GROWN_SHARE = 0.12;

    private MissionMaps() {}

    /** Resolves ids and {@code #} tags to a direct set of structures; unknown names are skipped. */
    static HolderSet<Structure> structures(ServerLevel level, List<String> names) {
        // lookupOrThrow throws if the level has no structure registry.
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        List<Holder<Structure>> out = new ArrayList<>();
        for (String name : names) {
            boolean tag = name.startsWith("#");
            Identifier id = Identifier.tryParse(tag ? name.substring(1) : name);
            if (id == null) continue;
            // A tag contributes every structure it holds; a tag or id the registry lacks adds
            // nothing.
            if (tag) {
                registry.get(TagKey.create(Registries.STRUCTURE, id))
                        .ifPresent(set -> set.forEach(out::add));
            } else {
                registry.get(ResourceKey.create(Registries.STRUCTURE, id)).ifPresent(out::add);
            }
        }
        return HolderSet.direct(out);
    }

    /** Where a structure was found, and which of the listed structures it is. */
    record Found(BlockPos at, Holder<Structure> structure) {}

    /** The nearest of the listed structures within {@link #SEARCH} chunks, and which one it was. */
    static Optional<Found> nearest(ServerLevel level, List<String> names, BlockPos from) {
        HolderSet<Structure> set = structures(level, names);
        // With no known structure the generator is not queried at all.
        if (set.size() == 0) return Optional.empty();
        // The generator returns null when nothing in the set lies within SEARCH chunks, which
        // becomes an empty result.
        Pair<BlockPos, Holder<Structure>> found = level.getChunkSource()
                .getGenerator()
                .findNearestMapStructure(level, set, from, SEARCH, false);
        return found == null ? Optional.empty() : Optional.of(new Found(found.getFirst(), found.getSecond()));
    }

    /** Whether the site lies {@code underground}, {@code underwater}, or neither. */
    static Optional<String> depth(Holder<Structure> structure) {
        // Structures placed in the underground, underground decoration or stronghold steps count
        // as underground.
        GenerationStep.Decoration step = structure.value().step();
        if (step == GenerationStep.Decoration.UNDERGROUND_STRUCTURES
                || step == GenerationStep.Decoration.UNDERGROUND_DECORATION
                || step == GenerationStep.Decoration.STRONGHOLDS) {
            return Optional.of("underground");
        }
        // Structures at sea are recognised by their id only.
        String id = structure.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        for (String sea : List.of("ocean", "monument", "shipwreck", "underwater", "sunken")) {
            if (id.contains(sea)) return Optional.of("underwater");
        }
        return Optional.empty();
    }

    /** The name wrapped in a depth-specific translation when a depth is known. */
    static Component named(Component name, Optional<String> depth) {
        // For a known depth the key becomes, e.g., "renbefen.mission.where.underground", with the
        // name as its argument.
        return depth.<Component>map(d -> Component.translatable("renbefen.mission.where." + d, name))
                .orElse(name);
    }

    /** A circled map of the site with the default radius and drift. */
    static ItemStack circled(ServerLevel level, BlockPos spot, RandomSource rng) {
        return circled(level, spot, rng, RADIUS, DRIFT);
    }

    /** A locked map with a ring drawn around a point up to {@code drift} blocks from the site. */
    static ItemStack circled(ServerLevel level, BlockPos spot, RandomSource rng, int radius, int drift) {
        // Angle is uniform over a full turn and distance uniform in [0, drift), so the centre
        // lands nearer the site more often than an even spread over the disc would; drift 48 at
        // angle 0 and distance 30 moves the centre 30 blocks east.
        double angle = rng.nextDouble() * Math.PI * 2;
        double dist = rng.nextDouble() * drift;
        int cx = spot.getX() + (int) Math.round(Math.cos(angle) * dist);
        int cz = spot.getZ() + (int) Math.round(Math.sin(angle) * dist);

        // For the default radius 96, scales 0 and 1 give shares of about 1.77 and 0.44, scale 2
        // gives about 0.11, so frame returns {2, 96}.
        int[] frame = frame(radius);
        byte scale = (byte) frame[0];
        int per = 1 << scale;
        // The map centre snaps down to a multiple of the blocks per pixel: at scale 2, cx -5
        // becomes -8.
        int mx = Math.floorDiv(cx, per) * per;
        int mz = Math.floorDiv(cz, per) * per;
        MapItemSavedData data = blank(level, mx, mz, scale);
        // The fresh id is registered with the data before the item refers to it, so the preview
        // render and later lookups find this data.
        MapId id = level.getFreeMapId();
        level.setMapData(id, data);
        ItemStack map = new ItemStack(Items.FILLED_MAP);
        map.set(DataComponents.MAP_ID, id);
        MapItem.renderBiomePreviewMap(level, map);
        ring(data, cx, cz, rng, frame[1]);
        // Marking the data dirty makes the ring pixels persist with the saved map.
        data.setDirty();
        return map;
    }

    /**
     * The map scale and the ring radius to draw.
     *
     * <p>Picks the smallest scale at which the ring covers at most {@link #MAX_SHARE} of the map. A ring covering
     * less than {@link #MIN_SHARE} there is enlarged to cover {@link #GROWN_SHARE}. If no scale fits, the largest
     * scale and the given radius are used.
     */
    static int[] frame(int radius) {
        for (int s = 0; s <= 4; s++) {
            double width = 128 << s;
            double share = share(radius, s);
            if (share <= MAX_SHARE) {
                // A small ring grows to cover GROWN_SHARE: radius 10 at scale 0 covers about 0.019
                // of the map, so it becomes ceil(128 × √(0.12/π)) = 26.
                return new int[] {s, share >= MIN_SHARE ? radius : (int) Math.ceil(width * Math.sqrt(GROWN_SHARE / Math.PI))};
            }
        }
        // Only radii above about 577 miss every scale; such a ring is then clipped at the map's
        // edge by ring.
        return new int[] {4, radius};
    }

    /** The share of the map's area a circle of this radius covers at this scale. */
    static double share(int radius, int scale) {
        double width = 128 << scale;
        // Circle area over the square map area, with the map 128 pixels wide and each pixel
        // 2^scale blocks.
        return Math.PI * radius * radius / (width * width);
    }

    /**
     * Creates map data by decoding a hand-built NBT tag through the codec, with an all-blank 128 ×
     * 128 colour array; locked keeps exploration from repainting it, and getOrThrow throws if
     * decoding fails.
     */
    static MapItemSavedData blank(ServerLevel level, int x, int z, byte scale) {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", level.dimension().identifier().toString());
        tag.putInt("xCenter", x);
        tag.putInt("zCenter", z);
        tag.putByte("scale", scale);
        tag.putByteArray("colors", new byte[128 * 128]);
        tag.putBoolean("trackingPosition", true);
        tag.putBoolean("unlimitedTracking", true);
        tag.putBoolean("locked", true);
        return MapItemSavedData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
    }

    /** Draws a wobbly red ring of the given radius around a block position onto the map. */
    static void ring(MapItemSavedData data, int cx, int cz, RandomSource rng, int radius) {
        int per = 1 << data.scale;
        // Pixel 64 is the map centre and one pixel spans per blocks: at scale 2 with centre 0, cx
        // 40 lands on pixel 74.
        double px = 64.0 + (double) (cx - data.centerX) / per;
        double pz = 64.0 + (double) (cz - data.centerZ) / per;
        // The radius is converted to pixels as well, so 96 blocks at scale 2 becomes 24 pixels.
        double r = radius / (double) per;
        double start = rng.nextDouble() * Math.PI * 2;
        double wobble = rng.nextDouble() * Math.PI * 2;
        // A little more than one full turn, so the ends overlap.
        double sweep = Math.PI * 2 + 0.3 + rng.nextDouble() * 0.4;
        // The ring is stretched or squashed slightly along z.
        double squash = 0.90 + rng.nextDouble() * 0.20;
        // Over one full turn the radius drifts by up to 6% in either direction.
        double drift = (rng.nextDouble() - 0.5) * 0.12;
        byte ink = MapColor.COLOR_RED.getPackedId(MapColor.Brightness.HIGH);
        // About three points per pixel of arc leave no gaps: r 24 with a sweep near 6.6 gives
        // roughly 475 steps.
        int steps = (int) Math.ceil(sweep * r * 3);
        for (int k = 0; k <= steps; k++) {
            double t = sweep * k / steps;
            double at = start + t;
            // Two bumps per turn, plus a slow drift of the radius along the sweep.
            double rr = r * (1.0 + 0.05 * Math.sin(2 * at + wobble) + drift * t / (Math.PI * 2));
            // Two pixels thick at fine scales, one otherwise.
            for (double thick = 0; thick < (per <= 4 ? 1.5 : 0.5); thick += 1.0) {
                // The second pass, when present, sits one pixel inside the first.
                int x = (int) Math.round(px + Math.cos(at) * (rr - thick));
                int z = (int) Math.round(pz + Math.sin(at) * (rr - thick) * squash);
                // Points outside the 128 × 128 canvas are dropped, so an oversized or off-centre
                // ring is clipped rather than wrapped.
                if (x >= 0 && x < 128 && z >= 0 && z < 128) data.setColor(x, z, ink);
            }
        }
    }
}
