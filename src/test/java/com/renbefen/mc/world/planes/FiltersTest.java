/*
 * Builds bare levels and placement contexts and checks three placement filters one position at a
 * time: ClearOfFilter against structure starts of sets whose biomes fit the level,
 * OffSettlementsFilter against the ground a plane's flattening map levels, and PhyrexiaClearFilter
 * against drop shafts and basilica works. Fixed starts come from a FixedPlacement, and set wraps a
 * placement and a biome list into a one-structure set.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.world.PlaneGuard;
import com.renbefen.mc.world.structure.CampStructure;
import com.renbefen.mc.world.structure.FixedPlacement;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;

import static org.junit.jupiter.api.Assertions.*;

/** The placement filters that keep features off structures, settlements and New Phyrexia's drops. */
class FiltersTest {

    /**
     * Seeded once, so any randomness a filter draws repeats from run to run.
     */
    private static final RandomSource RANDOM = RandomSource.create(0);

    @Test
    void clearOfKeepsFeaturesAwayFromStartsOfSetsWhoseBiomeFits() {
        ChunkGenerator generator = new ChunkGenerator();
        ServerLevel level = new ServerLevel(ModHost.get().server, PlaneGuard.plane("test_world_clear_of"), 0L, generator,
                new RandomState(null, new Climate.Sampler()));
        PlacementContext context = new PlacementContext(level);
        // The biome the level's own source gives, so a set listing it fits this level.
        Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(0, 16, 0, null);
        // One start, in the chunk (62, 62) around block (1000, 1000).
        StructurePlacement start = new FixedPlacement(BlockPos.ZERO, StructurePlacement.FrequencyReductionMethod.DEFAULT,
                1.0F, 1, Optional.empty(), List.of(List.of(1000, 1000)));
        Holder<StructureSet> fits = Holder.direct(set(start, HolderSet.direct(biome)));
        // A separate biome, not the one read above, so this set does not fit.
        Holder<StructureSet> elsewhere = Holder.direct(set(start, HolderSet.direct(Holder.direct(new Biome()))));

        // Chunk 66 is four chunks east of the start's chunk 62 and is rejected; chunk 67 is five
        // away and placed.
        ClearOfFilter chunks = new ClearOfFilter(List.of(elsewhere, fits), 4, 0, 64);
        assertFalse(chunks.shouldPlace(context, RANDOM, new BlockPos(66 * 16, 70, 62 * 16)));
        assertTrue(chunks.shouldPlace(context, RANDOM, new BlockPos(67 * 16, 70, 62 * 16)));
        // With only the non-fitting set, even the start's own block is allowed.
        assertTrue(new ClearOfFilter(List.of(elsewhere), 4, 0, 64).shouldPlace(context, RANDOM, new BlockPos(1000, 70, 1000)));
        // With a radius, a round reach from the start chunk's middle.
        ClearOfFilter round = new ClearOfFilter(List.of(fits), 4, 40, 64);
        assertFalse(round.shouldPlace(context, RANDOM, new BlockPos(1039, 70, 1000)));
        assertTrue(round.shouldPlace(context, RANDOM, new BlockPos(1029, 70, 1029)));
    }

    /**
     * Wraps one camp structure, allowed in the given biomes, as the only entry of a set with the
     * given placement.
     */
    private static StructureSet set(StructurePlacement placement, HolderSet<Biome> biomes) {
        Structure camp = new CampStructure(new Structure.StructureSettings(biomes, GenerationStep.Decoration.SURFACE_STRUCTURES,
                TerrainAdjustment.NONE), List.of(), Optional.empty(), 1, 1, 8, 8, 4);
        return new StructureSet(List.of(new StructureSet.StructureSelectionEntry(Holder.direct(camp))), placement);
    }

    @Test
    void offSettlementsRejectsGroundThePlanesFlatteningMapLevels() {
        OffSettlementsFilter filter = new OffSettlementsFilter();
        // renbefen:test_world reads renbefen:test_world_flat, opaque west of x = 0.
        PlacementContext plane = new PlacementContext(new ServerLevel(ModHost.get().server, PlaneGuard.plane("test_world")));
        // x -8 is on the opaque column and rejected, x 8 off it and placed.
        assertFalse(filter.shouldPlace(plane, RANDOM, new BlockPos(-8, 70, 0)));
        assertTrue(filter.shouldPlace(plane, RANDOM, new BlockPos(8, 70, 0)));
        PlacementContext vanilla = new PlacementContext(ModHost.get().server.overworld());
        // The overworld is no plane, so the same block passes there.
        assertTrue(filter.shouldPlace(vanilla, RANDOM, new BlockPos(-8, 70, 0)));
    }

    @Test
    void phyrexiaClearKeepsItsRadiusFromDropsAndTheBasilicasWorks() {
        PlacementContext context = new PlacementContext(ModHost.get().server.overworld());
        PhyrexiaSpheres.Route drop = PhyrexiaSpheres.ROUTES.getFirst();
        int[] c = PhyrexiaSpheres.centre(0, 0, 0);
        // Thirty blocks over the bottom of the route's lower sphere.
        int y = drop.lower().bottom() + 30;
        assertFalse(new PhyrexiaClearFilter(4).shouldPlace(context, RANDOM, new BlockPos(c[0], y, c[1])));
        // Ten blocks from the shaft's centre: clear of its 4.5-block shaft and 2-block collar, but
        // not by a further 4.
        BlockPos beside = new BlockPos(c[0] + 10, y, c[1]);
        // 4.5 + 2 = 6.5 blocks is under 10, but adding a clearance of 4 gives 10.5.
        assertTrue(new PhyrexiaClearFilter(0).shouldPlace(context, RANDOM, beside));
        assertFalse(new PhyrexiaClearFilter(4).shouldPlace(context, RANDOM, beside));

        // A work of the Fair Basilica standing where no drop comes near.
        PhyrexiaSpheres.Sphere basilica = PhyrexiaSpheres.Sphere.FAIR_BASILICA;
        PhyrexiaSpheres.Work work = null;
        // The first basilica work in a 4000-block square that no route comes within 8 blocks of,
        // so the rejection below comes from the work alone.
        for (PhyrexiaSpheres.Work w : PhyrexiaSpheres.basilicaWorks(-2000, -2000, 2000, 2000)) {
            if (PhyrexiaSpheres.clearOfRoutes(basilica, w.x(), w.z(), 8)) {
                work = w;
                break;
            }
        }
        assertNotNull(work);
        assertFalse(new PhyrexiaClearFilter(4).shouldPlace(context, RANDOM, new BlockPos(work.x(), basilica.bottom() + 30, work.z())));
    }
}
