/*
 * Tests the mod's custom structure placements by asking each placement, chunk by chunk, whether it
 * holds a start, and comparing that with the start chunk the placement reports for a cell.
 * Cluster, fixed, site and meeting placements are checked, and the last two against the layout
 * that PhyrexiaSpheres computes. The repaint processor is run directly on single block infos to
 * check which block replaces which, and that shared state properties carry over.
 */
package com.renbefen.mc.world.structure;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import static org.junit.jupiter.api.Assertions.*;

/** The structure placements (which chunks hold a start) and the repaint processor. */
class PlacementTest {

    /**
     * One generator state shared by every isStructureChunk call in these tests.
     */
    private static final ChunkGeneratorStructureState STATE = new ChunkGeneratorStructureState(new BiomeSource(), null);
    private static final StructurePlacement.FrequencyReductionMethod DEFAULT = StructurePlacement.FrequencyReductionMethod.DEFAULT;

    /** The start chunks among chunks [x0, x0 + n) × [z0, z0 + n). */
    private static Set<ChunkPos> starts(StructurePlacement p, int x0, int z0, int n) {
        Set<ChunkPos> out = new HashSet<>();
        for (int x = x0; x < x0 + n; x++) {
            for (int z = z0; z < z0 + n; z++) if (p.isStructureChunk(STATE, x, z)) out.add(new ChunkPos(x, z));
        }
        return out;
    }

    @Test
    void aClusterHasItsCentreAndUpToCountMembersWithinItsRadius() {
        // The asserts treat 12 as the cell width in chunks, 6 as the most starts per cell and 3 as
        // the largest Chebyshev distance from the centre.
        ClusterPlacement cluster = new ClusterPlacement(BlockPos.ZERO, DEFAULT, 1.0F, 77, Optional.empty(), 12, 4, 6, 3);
        int members = 0;
        // A 5×5 grid of cells, with corners from -24 to 24 in steps of 12.
        for (int cx = -24; cx <= 24; cx += 12) {
            for (int cz = -24; cz <= 24; cz += 12) {
                // Asks about a chunk inside the cell, (cx + 5, cz + 7), and expects the cell's
                // centre chunk, which must itself be a start.
                ChunkPos centre = cluster.getPotentialStructureChunk(0L, cx + 5, cz + 7);
                assertTrue(cluster.isStructureChunk(STATE, centre.x(), centre.z()));
                Set<ChunkPos> cell = starts(cluster, cx, cz, 12);
                assertTrue(cell.size() <= 6, cell.toString());
                for (ChunkPos s : cell) {
                    assertTrue(Math.max(Math.abs(s.x() - centre.x()), Math.abs(s.z() - centre.z())) <= 3, s + " from " + centre);
                }
                // Counts members without the centre; the later check needs at least one cell with
                // a member.
                members += cell.size() - 1;
            }
        }
        assertTrue(members > 0);
        ClusterPlacement lone = new ClusterPlacement(BlockPos.ZERO, DEFAULT, 1.0F, 77, Optional.empty(), 12, 4, 1, 3);
        // With a count of 1, only the centre of the cell is a start.
        assertEquals(Set.of(lone.getPotentialStructureChunk(0L, 0, 0)), starts(lone, 0, 0, 12));
    }

    @Test
    void aFixedPlacementStartsInTheChunksOfItsListedBlocksAndPointsAtTheNearest() {
        // Positions are block x, z pairs. (-1, -17) falls in chunk (floorDiv(-1, 16),
        // floorDiv(-17, 16)) = (-1, -2), and (400, 40) falls in chunk (25, 2).
        FixedPlacement fixed = FixedPlacement.CODEC.codec().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"salt\": 3, \"positions\": [[-1, -17], [400, 40]]}")).getOrThrow();
        assertEquals(Set.of(new ChunkPos(-1, -2), new ChunkPos(25, 2)), starts(fixed, -40, -40, 80));
        // From chunk (24, 3), (25, 2) is the nearer listed start; from (-3, 0), (-1, -2) is.
        assertEquals(new ChunkPos(25, 2), fixed.getPotentialStructureChunk(1L, 24, 3));
        assertEquals(new ChunkPos(-1, -2), fixed.getPotentialStructureChunk(2L, -3, 0));
        // A position with three numbers must fail to parse.
        assertTrue(FixedPlacement.CODEC.codec().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"salt\": 3, \"positions\": [[1, 2, 3]]}")).isError());
    }

    @Test
    void aSitePlacementStartsOnlyInTheChunkOfItsLandmarkCellsSite() {
        SitePlacement site = new SitePlacement(BlockPos.ZERO, DEFAULT, 1.0F, 5, Optional.empty(), "hunter_maze");
        PhyrexiaSpheres.Landmark landmark = PhyrexiaSpheres.Landmark.of("hunter_maze");
        // Converts the landmark's cell size from blocks to chunks.
        int per = landmark.cell / 16;
        int sited = 0;
        // Four cells along x, at cell row 1 in z; a cell where site gives null has no site.
        for (int i = -2; i <= 1; i++) {
            int[] at = PhyrexiaSpheres.site(landmark, i, 1);
            Set<ChunkPos> cell = starts(site, i * per, per, per);
            ChunkPos asked = site.getPotentialStructureChunk(0L, i * per + 3, per + 4);
            if (at == null) {
                assertEquals(Set.of(), cell);
                // Without a site, the placement reports the cell's corner chunk and holds no
                // start.
                assertEquals(new ChunkPos(i * per, per), asked);
            } else {
                sited++;
                ChunkPos home = new ChunkPos(Math.floorDiv(at[0], 16), Math.floorDiv(at[1], 16));
                assertEquals(Set.of(home), cell);
                assertEquals(home, asked);
            }
        }
        assertTrue(sited > 0);
        assertThrows(IllegalArgumentException.class, () -> new SitePlacement(BlockPos.ZERO, DEFAULT, 1.0F, 5, Optional.empty(), "nowhere"));
    }

    @Test
    void aMeetingPlacementStartsAtTheFirstCountOfItsCellsSites() {
        // The cells are 144 chunks wide. The value 26 goes to meetingSites and the values 1 and 3
        // go to meetingCount, matching the calls below.
        MeetingPlacement meeting = new MeetingPlacement(BlockPos.ZERO, DEFAULT, 1.0F, 9, Optional.empty(), "clearing", 26, 1, 3);
        PhyrexiaSpheres.Meeting clearing = PhyrexiaSpheres.Meeting.CLEARING;
        for (int cx = -1; cx <= 0; cx++) {
            int[][] sites = PhyrexiaSpheres.meetingSites(clearing, cx, 0, 26);
            int n = PhyrexiaSpheres.meetingCount(clearing, cx, 0, 1, 3);
            Set<ChunkPos> expected = new HashSet<>();
            // Only the first n sites should become starts, each in the chunk that contains its
            // block position.
            for (int i = 0; i < n; i++) expected.add(new ChunkPos(Math.floorDiv(sites[i][0], 16), Math.floorDiv(sites[i][1], 16)));
            assertEquals(expected, starts(meeting, cx * 144, 0, 144));
            // A chunk near the cell's middle reports the chunk of the first site.
            assertEquals(new ChunkPos(Math.floorDiv(sites[0][0], 16), Math.floorDiv(sites[0][1], 16)),
                    meeting.getPotentialStructureChunk(0L, cx * 144 + 70, 70));
        }
        assertThrows(IllegalArgumentException.class,
                () -> new MeetingPlacement(BlockPos.ZERO, DEFAULT, 1.0F, 9, Optional.empty(), "nowhere", 26, 1, 1));
    }

    @Test
    void repaintingSwapsListedBlocksAndFamiliesAndCarriesSharedProperties() {
        RepaintProcessor repaint = RepaintProcessor.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"blocks\": {\"minecraft:mossy_*\": \"minecraft:*\", \"minecraft:mossy_cobblestone\": \"minecraft:stone\","
                        + " \"minecraft:ladder\": \"minecraft:chest\", \"minecraft:tuff\": \"minecraft:no_such_block\"}}")).getOrThrow();
        // Mossy cobblestone matches both the family rule and its own exact rule; the exact rule
        // wins and gives stone.
        assertSame(Blocks.STONE, paint(repaint, Blocks.MOSSY_COBBLESTONE.defaultBlockState()).getBlock());
        RepaintProcessor family = new RepaintProcessor(Map.of("minecraft:mossy_*", "minecraft:*"));
        // With only the family rule, "mossy_" is dropped and the block becomes cobblestone.
        assertSame(Blocks.COBBLESTONE, paint(family, Blocks.MOSSY_COBBLESTONE.defaultBlockState()).getBlock());
        BlockState chest = paint(repaint, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST));
        assertSame(Blocks.CHEST, chest.getBlock());
        // Both blocks have a facing property, so east carries over from the ladder to the chest.
        assertEquals(Direction.EAST, chest.getValue(ChestBlock.FACING));
        // Tuff's target names no block, so tuff stays as it is; gravel has no rule at all and is
        // also unchanged.
        assertSame(Blocks.TUFF, paint(repaint, Blocks.TUFF.defaultBlockState()).getBlock());
        assertSame(Blocks.GRAVEL, paint(repaint, Blocks.GRAVEL.defaultBlockState()).getBlock());
    }

    private static BlockState paint(RepaintProcessor p, BlockState state) {
        // Wraps the state at the origin with no NBT, and passes the same info as both the raw and
        // the current block.
        var info = new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, state, null);
        return p.process(null, BlockPos.ZERO, BlockPos.ZERO, info, info, new StructurePlaceSettings(), null).state();
    }
}
