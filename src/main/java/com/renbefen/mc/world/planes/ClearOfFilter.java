/*
 * Rejects a placement position when a start chunk of any listed structure set, in a biome one of
 * its structures accepts, lies near it. shouldPlace walks a square of chunks around the position
 * for each set and asks the set's placement whether each chunk is a start chunk. Only then does it
 * call hosts to sample the biome, and the first hit rejects. The codec takes the sets plus
 * optional chunks (1 to 16, default 4), radius (0 to 512, default 0) and biome_y (default 64).
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.registry.ModDensityFunctions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Keeps a feature clear of the given structure sets.
 * <p>
 * A position is rejected when, within {@code chunks} chunks (or within {@code radius} blocks when a radius is
 * set), a set's placement marks a start chunk and the biome there, sampled at {@code biome_y}, suits one of the
 * set's structures. This is an estimate of where structures start, not a lookup of generated ones.
 */
public final class ClearOfFilter extends PlacementFilter {
    public static final MapCodec<ClearOfFilter> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryFileCodec.create(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC, false)
                    .listOf().fieldOf("sets").forGetter(f -> f.sets),
            Codec.intRange(1, 16).optionalFieldOf("chunks", 4).forGetter(f -> f.chunks),
            Codec.intRange(0, 512).optionalFieldOf("radius", 0).forGetter(f -> f.radius),
            Codec.INT.optionalFieldOf("biome_y", 64).forGetter(f -> f.biomeY)
    ).apply(i, ClearOfFilter::new));

    private final List<Holder<StructureSet>> sets;
    private final int chunks;
    /** Distance in blocks to keep clear; 0 uses {@code chunks} instead. */
    private final int radius;
    private final int biomeY;

    public ClearOfFilter(List<Holder<StructureSet>> sets, int chunks, int radius, int biomeY) {
        // List.copyOf keeps later changes to the caller's list from reaching the filter.
        this.sets = List.copyOf(sets);
        this.chunks = chunks;
        this.radius = radius;
        this.biomeY = biomeY;
    }

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        ChunkGeneratorStructureState state = context.getLevel().getLevel().getChunkSource().getGeneratorState();
        // Shifting right by 4 gives chunk coordinates and floors negatives, so x = -1 lies in
        // chunk -1.
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        // How many chunks out to look for a start chunk.
        int span = radius > 0 ? (radius + 23) / 16 : chunks;

        // span is (radius + 23) / 16, rounded down, which reaches every chunk whose centre can lie
        // within radius: radius 40 gives 3, and radius 8 gives 1. Without a radius, the default of
        // 4 chunks scans a 9 by 9 square for each set.
        for (Holder<StructureSet> set : sets) {
            StructurePlacement placement = set.value().placement();
            for (int dx = -span; dx <= span; dx++) {
                for (int dz = -span; dz <= span; dz++) {
                    int sx = cx + dx, sz = cz + dz;
                    // With a radius set, only chunks whose centre lies within it count.
                    if (radius > 0 && Math.hypot(sx * 16 + 8 - pos.getX(), sz * 16 + 8 - pos.getZ()) > radius) {
                        continue;
                    }
                    // isStructureChunk is checked first, so the biome is sampled only at chunks
                    // the placement actually marks.
                    if (placement.isStructureChunk(state, sx, sz) && hosts(state, set.value(), sx, sz)) {
                        return false; // a structure of this set could start here; stay clear
                    }
                }
            }
        }
        // Reached only when no set has a fitting start chunk in range.
        return true;
    }

    /** Could a structure of this set actually spawn with its start at chunk (x, z)? */
    private boolean hosts(ChunkGeneratorStructureState state, StructureSet set, int chunkX, int chunkZ) {
        // The biome at the middle of the chunk, at biome_y.
        Holder<Biome> biome = state.biomeSource.getNoiseBiome(
                QuartPos.fromSection(chunkX) + 2, QuartPos.fromBlock(biomeY),
                QuartPos.fromSection(chunkZ) + 2, state.randomState().sampler());

        // Quart coordinates are 4-block units, so section plus 2 is block 8, the chunk's middle,
        // and a biome_y of 64 becomes quart 16. One structure of the set that lists the sampled
        // biome is enough.
        for (StructureSet.StructureSelectionEntry entry : set.structures()) {
            if (entry.structure().value().biomes().contains(biome)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public PlacementModifierType<?> type() {
        // Returns the registered modifier type for this filter.
        return ModDensityFunctions.CLEAR_OF.get();
    }
}
