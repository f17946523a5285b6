/*
 * Places structures on the usual random spread grid, then vetoes any candidate chunk lying within
 * a set distance of a chunk where one of the listed structure sets could also start. The veto
 * scans a square of chunks around the candidate, asks each listed set's placement whether it picks
 * that chunk, and accepts a hit only if the biome there allows one of that set's structures.
 * Answers are cached per generator state and chunk, so the scan runs at most once per chunk for
 * each state.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.registry.ModStructures;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * A random spread placement that refuses chunks lying within a given distance
 * of a structure of any of the sets named in {@link #avoid}.
 */
public final class SpreadPlacement extends RandomSpreadStructurePlacement {

    /** A structure set to keep at least {@code chunks} chunks away from. */
    public record Avoid(Holder<StructureSet> set, int chunks) {
        /**
         * The set may be given by id or inline, and the distance must lie within 1 to 32 chunks.
         */
        static final Codec<Avoid> CODEC = RecordCodecBuilder.create(i -> i.group(
                RegistryFileCodec.create(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC, false)
                        .fieldOf("set").forGetter(Avoid::set),
                Codec.intRange(1, 32).fieldOf("chunks").forGetter(Avoid::chunks))
                .apply(i, Avoid::new));
    }

    public static final MapCodec<SpreadPlacement> CODEC = RecordCodecBuilder.mapCodec(i -> placementCodec(i)
            .and(i.group(
                    Codec.intRange(1, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
                    Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
                    RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR).forGetter(RandomSpreadStructurePlacement::spreadType),
                    Avoid.CODEC.listOf().optionalFieldOf("avoid", List.of()).forGetter(p -> p.avoid))
            ).apply(i, SpreadPlacement::new));

    private final List<Avoid> avoid;

    public SpreadPlacement(Vec3i locateOffset, FrequencyReductionMethod reduction, float frequency, int salt,
                           Optional<ExclusionZone> exclusion, int spacing, int separation,
                           RandomSpreadType spreadType, List<Avoid> avoid) {
        // Separation is held below spacing; spacing 10 with separation 12 becomes 9, since the
        // codec alone would let separation reach or pass spacing.
        super(locateOffset, reduction, frequency, salt, exclusion,
                spacing, Math.min(separation, spacing - 1), spreadType);
        // Copied so the list fixed at construction cannot be changed through the caller's
        // reference.
        this.avoid = List.copyOf(avoid);
    }

    public List<Avoid> avoid() { return avoid; }

    // Answers cached per generator state and chunk; weak keys let discarded states be collected.
    private final Map<ChunkGeneratorStructureState, Map<Long, Boolean>> decided =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        // The parent's spread check runs first, so the costly avoid scan and the cache only ever
        // see chunks the grid already chose.
        if (!super.isPlacementChunk(state, x, z)) return false;
        if (avoid.isEmpty()) return true;
        // Each generator state gets its own concurrent map, keyed by the packed chunk position.
        var memo = decided.computeIfAbsent(state, k -> new ConcurrentHashMap<>());
        var key = ChunkPos.pack(x, z);
        var known = memo.get(key);
        if (known != null) return known;
        // The first avoided set found nearby settles the answer as false; only a chunk clear of
        // every set is cached as true.
        for (var a : avoid) if (near(state, a.set().value(), x, z, a.chunks())) {
            memo.put(key, false);
            return false;
        }
        memo.put(key, true);
        return true;
    }

    /** Whether a structure of {@code set} may start within {@code r} chunks of (x, z). */
    private static boolean near(ChunkGeneratorStructureState state, StructureSet set, int x, int z, int r) {
        var placement = set.placement();
        // The scan covers a square of (2r+1) squared chunks, 289 for r = 8, using chessboard
        // rather than round distance.
        for (var dx = -r; dx <= r; dx++)
            for (var dz = -r; dz <= r; dz++) {
                if (!placement.isStructureChunk(state, x + dx, z + dz)) continue;
                if (hosts(state, set, x + dx, z + dz)) return true;
            }
        return false;
    }

    /** Whether the biome at the chunk's centre (at y 64) allows one of the set's structures. */
    private static boolean hosts(ChunkGeneratorStructureState state, StructureSet set, int chunkX, int chunkZ) {
        // Section index plus 2 quarts is 8 blocks into the chunk, its centre; block 64 is the
        // sampled height, so biomes above or below that height are not seen.
        var biome = state.biomeSource.getNoiseBiome(QuartPos.fromSection(chunkX) + 2,
                QuartPos.fromBlock(64), QuartPos.fromSection(chunkZ) + 2, state.randomState().sampler());
        for (var entry : set.structures())
            if (entry.structure().value().biomes().contains(biome)) return true;
        return false;
    }

    @Override
    public StructurePlacementType<?> type() {
        return ModStructures.SPREAD.get();
    }
}
