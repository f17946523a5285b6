/*
 * Places structures in clusters on the usual random spread grid. The grid's chunk in each cell is
 * the cluster's centre and always a start; count - 1 more starts fall within radius chunks of it,
 * drawn from a random fixed by the world seed, the centre and the salt. A drawn chunk that falls
 * outside the centre's cell is dropped, since each chunk only asks its own cell's cluster.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.registry.ModStructures;

import java.util.Optional;
import java.util.Random;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** A random spread placement whose every pick is a cluster of {@code count} starts. */
public final class ClusterPlacement extends RandomSpreadStructurePlacement {

    public static final MapCodec<ClusterPlacement> CODEC = RecordCodecBuilder.mapCodec(i -> placementCodec(i)
            .and(i.group(
                    Codec.intRange(1, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
                    Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
                    Codec.intRange(1, 16).fieldOf("count").forGetter(p -> p.count),
                    Codec.intRange(1, 8).fieldOf("radius").forGetter(p -> p.radius))
            ).apply(i, ClusterPlacement::new));

    private final int count;
    private final int radius;

    public ClusterPlacement(Vec3i locateOffset, FrequencyReductionMethod reduction, float frequency, int salt,
                            Optional<ExclusionZone> exclusion, int spacing, int separation, int count, int radius) {
        // Separation is held below spacing, as in SpreadPlacement.
        super(locateOffset, reduction, frequency, salt, exclusion,
                spacing, Math.min(separation, spacing - 1), RandomSpreadType.LINEAR);
        this.count = count;
        this.radius = radius;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos centre = getPotentialStructureChunk(state.getLevelSeed(), x, z);
        if (centre.x() == x && centre.z() == z) return true;
        Random random = new Random(state.getLevelSeed() ^ ChunkPos.pack(centre.x(), centre.z()) * 31L + salt());
        for (int n = 1; n < count; n++) {
            // Both offsets are drawn every time, so the members do not depend on the chunk asking.
            int dx = random.nextInt(2 * radius + 1) - radius;
            int dz = random.nextInt(2 * radius + 1) - radius;
            if (centre.x() + dx == x && centre.z() + dz == z) return true;
        }
        return false;
    }

    @Override
    public StructurePlacementType<?> type() {
        return ModStructures.CLUSTER.get();
    }
}
