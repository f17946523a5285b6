/*
 * Turns a fixed list of block positions into a structure placement whose chunk choice ignores the
 * random grid. isPlacementChunk accepts a chunk only when a listed position lies inside it.
 * getPotentialStructureChunk asks NearestSite which listed site's chunk to report, without using
 * the seed.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.NearestSite;
import com.renbefen.mc.registry.ModStructures;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * A structure placement driven by a fixed list of block positions: a chunk is a placement chunk
 * only if it contains one of the listed positions, and the potential structure chunk for any
 * chunk is the listed one that {@link NearestSite} picks.
 */
public final class FixedPlacement extends RandomSpreadStructurePlacement {

    /**
     * Adds positions to the shared placement fields: 1 to 1024 entries, each exactly two ints read
     * as block x and z.
     */
    public static final MapCodec<FixedPlacement> CODEC = RecordCodecBuilder.mapCodec(i ->
            placementCodec(i)
                    .and(Codec.INT.listOf(2, 2).listOf(1, 1024).fieldOf("positions")
                            .forGetter(p -> p.positions))
                    .apply(i, FixedPlacement::new));

    private final List<List<Integer>> positions;

    public FixedPlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
                          float frequency, int salt, Optional<ExclusionZone> exclusionZone,
                          List<List<Integer>> positions) {
        // Spread settings for the superclass; chunk selection is overridden below.
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone, 4096, 0,
                RandomSpreadType.LINEAR);
        // Stored as given, and positions() returns this same list.
        this.positions = positions;
    }

    public List<List<Integer>> positions() {
        return this.positions;
    }

    @Override
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        // The seed plays no part, so the answer is the same for every world seed.
        int[] c = NearestSite.chunkOf(this.positions, chunkX, chunkZ);
        return new ChunkPos(c[0], c[1]);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        for (List<Integer> site : this.positions) {
            // floorDiv by 16 maps a block coordinate to its chunk while rounding negatives down,
            // so block -1 is in chunk -1 and block -17 in chunk -2. A chunk matches as soon as any
            // listed position falls in it.
            if (Math.floorDiv(site.get(0), 16) == chunkX && Math.floorDiv(site.get(1), 16) == chunkZ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public StructurePlacementType<?> type() {
        return ModStructures.FIXED.get();
    }
}
