/*
 * Decides where a landmark-bound structure may start by asking PhyrexiaSpheres for the site of the
 * landmark cell containing a chunk, and allowing only the chunk that holds that site. The spread
 * spacing handed to the parent is the cell width in chunks, while the seed is never consulted, so
 * the site depends on the landmark alone.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.registry.ModStructures;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Places at most one structure per landmark cell, at the site
 * {@link PhyrexiaSpheres} resolves for that cell.
 */
public final class SitePlacement extends RandomSpreadStructurePlacement {

    /**
     * The usual placement fields plus a landmark id, resolved through Landmark.of when decoded.
     */
    public static final MapCodec<SitePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> placementCodec(i)
            .and(Codec.STRING.fieldOf("landmark").forGetter(p -> p.landmark.id))
            .apply(i, (locateOffset, reduction, frequency, salt, exclusion, landmark) ->
                    new SitePlacement(locateOffset, reduction, frequency, salt, exclusion, landmark)));

    private final PhyrexiaSpheres.Landmark landmark;

    public SitePlacement(Vec3i locateOffset, FrequencyReductionMethod reduction, float frequency, int salt,
                         Optional<ExclusionZone> exclusion, String landmark) {
        this(locateOffset, reduction, frequency, salt, exclusion,
                PhyrexiaSpheres.Landmark.of(landmark));
    }

    private SitePlacement(Vec3i locateOffset, FrequencyReductionMethod reduction, float frequency, int salt,
                          Optional<ExclusionZone> exclusion, PhyrexiaSpheres.Landmark landmark) {
        // Spacing is the cell width in whole chunks with zero separation, so one spread region
        // lines up with one landmark cell.
        super(locateOffset, reduction, frequency, salt, exclusion,
                landmark.cell / 16, 0, RandomSpreadType.LINEAR);
        this.landmark = landmark;
    }

    /** The resolved site, in block space, or {@code null} between landmarks. */
    static int[] site(PhyrexiaSpheres.Landmark landmark, int chunkX, int chunkZ) {
        // Chunk coordinates become block coordinates and are floor-divided by the cell width,
        // giving the cell index even for negative chunks.
        return PhyrexiaSpheres.site(landmark,
                Math.floorDiv(chunkX * 16, landmark.cell), Math.floorDiv(chunkZ * 16, landmark.cell));
    }

    @Override
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        var at = site(landmark, chunkX, chunkZ);
        if (at == null) {
            // No site in this cell: answer with the cell's corner chunk.
            var per = landmark.cell / 16;
            // per is the cell width in chunks; with a 512-block cell, chunk (45, -3) answers
            // corner (32, -32).
            return new ChunkPos(Math.floorDiv(chunkX, per) * per, Math.floorDiv(chunkZ, per) * per);
        }
        // The site's block coordinates are floor-divided down to the chunk that contains them.
        return new ChunkPos(Math.floorDiv(at[0], 16), Math.floorDiv(at[1], 16));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        var at = site(landmark, chunkX, chunkZ);
        // True only for the one chunk holding the site, so each cell places at most once.
        return at != null && Math.floorDiv(at[0], 16) == chunkX && Math.floorDiv(at[1], 16) == chunkZ;
    }

    @Override
    public StructurePlacementType<?> type() {
        return ModStructures.SITE.get();
    }
}
