/*
 * Provides the shared steps for building template structures. It decodes catalogue entries, makes
 * weighted picks, drops entries whose mod is not loaded, and builds pool elements, handing wide
 * footprints to TiledPoolElement. It also places pieces by the min corner of their rotated box and
 * surveys the ground at nine points of a footprint. The survey goes through heights(), which reads
 * the noise router and stores each result in one shared, size-bounded, access-ordered map. The
 * same map serves every caller and thread. avoided() tests points against circles decoded by
 * AVOID_CODEC.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntPredicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.fml.ModList;

/**
 * Shared helpers for the template-based structures: catalogue entries, weighted
 * picks, pool elements and pieces, the ground survey and the {@code avoid} check.
 */
public final class Templates {
    private Templates() {}

    /** One catalogued template with its weight, ground offset, door facing, max and optional processor list. */
    public record Entry(Identifier template, int weight, int ground, Direction door, int max, Optional<Identifier> processors) {
        /**
         * Decoding enforces these ranges and defaults: weight 1..1000 (default 1), ground 0..64
         * (default 1), max 0..64 (default 0), and door NORTH by default. An up or down door fails
         * decoding with the door message.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("template").forGetter(Entry::template),
                Codec.intRange(1, 1000).optionalFieldOf("weight", 1).forGetter(Entry::weight),
                Codec.intRange(0, 64).optionalFieldOf("ground", 1).forGetter(Entry::ground),
                Direction.CODEC.validate(d -> d.getAxis().isHorizontal()
                        ? DataResult.success(d) : DataResult.error(() -> "door must be north, south, east or west"))
                        .optionalFieldOf("door", Direction.NORTH).forGetter(Entry::door),
                Codec.intRange(0, 64).optionalFieldOf("max", 0).forGetter(Entry::max),
                Identifier.CODEC.optionalFieldOf("processors").forGetter(Entry::processors)
        ).apply(i, Entry::new));
    }

    /** Weighted pick; uniform when every weight is zero. */
    static <T> T pick(List<T> entries, ToIntFunction<T> weight, RandomSource random) {
        // Negative weights count as zero, so zero-weight entries are never chosen unless every
        // weight is zero. The list must be non-empty, because nextInt needs a positive bound.
        int total = 0;
        for (T e : entries) total += Math.max(0, weight.applyAsInt(e));
        if (total <= 0) return entries.get(random.nextInt(entries.size()));
        // Example: weights 2, 0, 3 give total 5. Rolls 0 and 1 return the first entry; rolls 2 to
        // 4 pass the first and second entries and go below zero on the third.
        int roll = random.nextInt(total);
        for (T e : entries) {
            roll -= Math.max(0, weight.applyAsInt(e));
            if (roll < 0) return e;
        }
        // Reached only if the weight function returns different values in the two passes.
        return entries.getLast();
    }

    /**
     * Drop templates whose namespace's mod is not loaded. {@code minecraft} and
     * {@code renbefen} templates are always kept, as is everything when no mod
     * list is available.
     */
    static List<Entry> installed(List<Entry> entries) {
        // The mod list can be null, and then every entry is kept. The filtered list keeps the
        // input order.
        ModList mods = ModList.get();
        return entries.stream().filter(e -> {
            String ns = e.template().getNamespace();
            return ns.equals("minecraft") || ns.equals("renbefen") || mods == null || mods.isLoaded(ns);
        }).toList();
    }

    /** A single pool element built by template id. */
    static SinglePoolElement element(Identifier template, StructureTemplatePool.Projection projection) {
        return (SinglePoolElement) StructurePoolElement.single(template.toString()).apply(projection);
    }

    /**
     * The element for an entry. Templates wider than {@link TiledPoolElement#WIDE}
     * go through {@link TiledPoolElement}; the rest use a vanilla single element.
     * Either way the entry's processor list is applied when it has one.
     */
    static SinglePoolElement element(Entry entry, StructureTemplatePool.Projection projection,
                                     Structure.GenerationContext ctx) {
        // Reads the template's size through the manager to decide whether to tile. Example: a
        // 40×60 footprint has 60 > 48, so it is tiled; a 40×40 footprint is not.
        Vec3i size = ctx.structureTemplateManager().getOrCreate(entry.template()).getSize();
        boolean wide = Math.max(size.getX(), size.getZ()) > TiledPoolElement.WIDE;
        if (entry.processors().isEmpty()) {
            return wide
                    ? TiledPoolElement.of(entry.template(), Holder.direct(new StructureProcessorList(List.of())), projection)
                    : Templates.element(entry.template(), projection);
        }
        // getOrThrow throws when the processors id is not registered, so an unknown id aborts this
        // generation step.
        Holder.Reference<StructureProcessorList> processors =
                ctx.registryAccess().lookupOrThrow(Registries.PROCESSOR_LIST)
                        .getOrThrow(ResourceKey.create(Registries.PROCESSOR_LIST, entry.processors().get()));
        return wide
                ? TiledPoolElement.of(entry.template(), processors, projection)
                : (SinglePoolElement) StructurePoolElement.single(entry.template().toString(), processors).apply(projection);
    }

    static Vec3i size(Structure.GenerationContext ctx, SinglePoolElement element, Rotation rotation) {
        return element.getSize(ctx.structureTemplateManager(), rotation);
    }

    /**
     * A piece whose rotated bounding box has its min corner at
     * {@code (minX, y, minZ)}.
     */
    static PoolElementStructurePiece piece(Structure.GenerationContext ctx, SinglePoolElement element,
                                           Rotation rotation, int minX, int y, int minZ, int ground) {
        StructureTemplateManager manager = ctx.structureTemplateManager();
        // Rotation can move the box at origin zero into negative coordinates, so its min corner is
        // measured first.
        BoundingBox atZero = element.getBoundingBox(manager, BlockPos.ZERO, rotation);
        // Shifting the origin by that min corner puts the rotated box's min at the requested
        // point. Example: atZero.minX -9 and minX 100 give origin x 109, so the box starts at 100.
        BlockPos origin = new BlockPos(minX - atZero.minX(), y - atZero.minY(), minZ - atZero.minZ());
        BoundingBox box = element.getBoundingBox(manager, origin, rotation);
        return new PoolElementStructurePiece(manager, element, origin, ground, rotation, box,
                LiquidSettings.APPLY_WATERLOGGING);
    }

    /** Add the building as a landmark piece and, unless {@code adaptation} is NONE, the footprint beard under it. */
    static LandmarkPiece landmark(StructurePiecesBuilder builder, Structure.GenerationContext ctx, Entry v,
                                  SinglePoolElement element, Rotation rotation, int minX, int y, int minZ,
                                  TerrainAdjustment adaptation) {
        // This plain piece only supplies the shifted position and box, which the landmark piece
        // then takes over.
        PoolElementStructurePiece at = piece(ctx, element, rotation, minX, y, minZ, v.ground());
        LandmarkPiece building = new LandmarkPiece(ctx.structureTemplateManager(), element,
                at.getPosition(), v.ground(), rotation, at.getBoundingBox());
        builder.addPiece(building);
        // The beard pieces are added after the building, so the building is always the first piece
        // this call adds.
        if (adaptation != TerrainAdjustment.NONE) {
            FootprintBeard.under(ctx.structureTemplateManager(), v.template(), building, adaptation)
                    .forEach(builder::addPiece);
        }
        return building;
    }

    /** Rotation turning the template's {@code door} facing into the outward direction. */
    static Rotation facing(Direction door, Direction facing) {
        // Rotations are tried in enum order. Example: door NORTH and facing EAST give
        // CLOCKWISE_90. A vertical facing matches nothing and falls back to NONE.
        for (Rotation r : Rotation.values()) if (r.rotate(door) == facing) return r;
        return Rotation.NONE;
    }

    /** Floor heights sampled over a footprint, with counts of water and void samples. */
    record Ground(int[] heights, int waterSamples, int voidSamples) {
        /**
         * Callers that do not track void columns get a void count of zero.
         */
        Ground(int[] heights, int waterSamples) { this(heights, waterSamples, 0); }

        int min() { return Arrays.stream(heights).min().orElse(0); }

        int max() { return Arrays.stream(heights).max().orElse(0); }

        /**
         * Takes the upper median for even lengths and throws on an empty array. For ground()'s
         * nine samples it is always the sorted value at index 4.
         */
        int median() {
            int[] s = heights.clone();
            Arrays.sort(s);
            return s[s.length / 2];
        }

        int slope() { return max() - min(); }
    }

    /** Ground at the nine points of a footprint, offset 0..size-1 from the corner. */
    static Ground ground(Structure.GenerationContext ctx, int minX, int minZ, int sizeX, int sizeZ) {
        // Samples both edges and the middle on each axis. Example: minX 0 and sizeX 10 give 0, 5
        // and 9. A size of 1 repeats the same column three times.
        int[] xs = {minX, minX + sizeX / 2, minX + sizeX - 1};
        int[] zs = {minZ, minZ + sizeZ / 2, minZ + sizeZ - 1};
        int[] h = new int[9];
        int water = 0;
        int none = 0;
        int n = 0;
        for (int x : xs) for (int z : zs) {
            int[] col = heights(ctx, x, z);
            // A void column is counted only as void. Otherwise the column is water when the
            // surface is above the floor, which happens only when the floor is below sea level.
            // The floor is recorded in every case.
            if (col[2] == 0) none++;
            else if (col[0] - col[1] > 0) water++;
            h[n++] = col[1];
        }
        return new Ground(h, water, none);
    }

    /** Column cache key: the noise state and the column snapped to a 4-block grid. */
    private record Column(RandomState state, int x, int z) {}

    /**
     * Access order (the third constructor argument) makes this an LRU cache that drops the least
     * recently read column past 65536 entries. The synchronized wrapper lets generation threads
     * share it. The arrays stored here are the ones returned to callers, so callers must not write
     * into them.
     */
    private static final Map<Column, int[]> COLUMNS =
            Collections.synchronizedMap(new LinkedHashMap<Column, int[]>(4096, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<Column, int[]> eldest) {
                    return size() > 65536;
                }
            });

    /**
     * The column's terrain from the noise router's density function, cached per
     * 4-block column. {@code out[0]} is the surface (sea level over water),
     * {@code out[1]} the solid floor a template sits on, and {@code out[2]} 1 when
     * solid ground was found or the generator is not noise based.
     */
    static int[] heights(Structure.GenerationContext ctx, int x, int z) {
        // Masking with -4 rounds down for negatives too. Example: -1 becomes -4, and 5 becomes 4.
        int gx = x & -4; // snap to a 4-block grid so nearby probes share a cache entry
        int gz = z & -4;
        // The random state is part of the key, so worlds or dimensions with different noise never
        // share entries.
        Column key = new Column(ctx.randomState(), gx, gz);
        int[] cached = COLUMNS.get(key);
        if (cached != null) return cached;
        NoiseRouter router = ctx.randomState().router();
        int min = ctx.heightAccessor().getMinY();
        int max = ctx.heightAccessor().getMaxY();
        // The preliminary surface estimate, taken at y 0, bounds the cheaper local search.
        int estimate = (int) Math.floor(router.preliminarySurfaceLevel()
                .compute(new DensityFunction.SinglePointContext(gx, 0, gz)));
        DensityFunction density = router.finalDensity();
        // A block counts as solid where the final density is above zero.
        IntPredicate solidAt = y -> density.compute(
                new DensityFunction.SinglePointContext(gx, y, gz)) > 0.0;
        // The search starts 24 blocks above the estimate, clamped into the world's range.
        int start = Math.clamp(estimate + 24, min, max - 1);
        int floor = min;
        boolean solid = false;
        if (!solidAt.test(start)) {
            // Start is in air: search down for the floor.
            for (int y = start - 1; y >= Math.max(min, estimate - 48); y--) {
                if (solidAt.test(y)) {
                    floor = y + 1;
                    solid = true;
                    break;
                }
            }
        } else {
            int y = start;
            while (y + 1 < max && solidAt.test(y + 1)) y++;
            floor = y + 1;
            solid = true;
        }
        // Nothing found near the estimate: scan the whole column from the top.
        for (int y = max - 1; !solid && y >= min; y--) if (solidAt.test(y)) {
            floor = y + 1;
            solid = true;
        }
        // With no solid block at all, the floor falls back to the estimate, raised to the world
        // minimum.
        if (!solid) floor = Math.max(min, estimate);
        // A generator that is not noise based counts as solid terrain, not a void.
        if (!(ctx.chunkGenerator() instanceof NoiseBasedChunkGenerator)) solid = true;
        int sea = ctx.chunkGenerator().getSeaLevel();
        // Example: floor 50 and sea level 63 give {63, 50, 1}, which ground() counts as water.
        int surface = Math.max(floor, sea);
        int[] out = {surface, floor, solid ? 1 : 0};
        COLUMNS.put(key, out);
        return out;
    }

    /** True if a template of {@code height} placed at {@code y} would leave the world. */
    static boolean outOfWorld(Structure.GenerationContext ctx, int y, int height) {
        // Example: with a minimum of -64, y -65 is out of the world.
        return y < ctx.heightAccessor().getMinY() || y + height > ctx.heightAccessor().getMaxY();
    }

    /** Circles to avoid, each as {@code [x, z, radius]}. */
    public static final Codec<List<List<Integer>>> AVOID_CODEC =
            Codec.INT.listOf(3, 3).listOf();

    static boolean avoided(List<List<Integer>> avoid, int x, int z, int margin) {
        for (List<Integer> a : avoid) {
            // Long arithmetic keeps the squared distances from overflowing int.
            long dx = x - a.get(0);
            long dz = z - a.get(1);
            long r = (long) a.get(2) + margin;
            // Only points strictly inside radius + margin are avoided. Example: a circle [0, 0,
            // 10] with margin 2 avoids (11, 0) but not (12, 0), since 144 is not less than 144.
            if (dx * dx + dz * dz < r * r) return true;
        }
        return false;
    }
}
