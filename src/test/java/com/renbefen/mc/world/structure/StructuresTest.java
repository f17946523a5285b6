/*
 * Tests generated structures in the plane levels the ModHost provides. Some tests look a structure
 * up through the chunk generator and the structure manager, then count the blocks inside its
 * pieces by id. One joins a player through the planeswalk command, and one post-processes a single
 * boulevard piece directly, chunk by chunk, over hand-built ground. The blocks helper reduces a
 * piece's bounding box to a count per block-id path, so skin checks read as which ids occur or are
 * missing.
 */
package com.renbefen.mc.world.structure;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renbefen.host.ModHost;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.world.PlaneGuard;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import static org.junit.jupiter.api.Assertions.*;

/** The planes' structures as the chunks generate them and the level's structure manager finds them. */
class StructuresTest {

    /**
     * All tests share the single host instance, and its levels persist between them.
     */
    private final ModHost host = ModHost.get();

    /** The blocks inside a piece's box, counted by id. */
    private static Map<String, Integer> blocks(ServerLevel level, StructurePiece piece) {
        Map<String, Integer> out = new HashMap<>();
        var box = piece.getBoundingBox();
        // The box bounds are inclusive. Keys are the block id's path only, such as "birch_planks";
        // the namespace is dropped.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ())))
            out.merge(BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock()).getPath(), 1, Integer::sum);
        return out;
    }

    @Test
    void eldrainesVillageIsFoundAndStandsWalledInItsSkin() {
        ServerLevel eldraine = host.level(PlaneGuard.plane("eldraine"));
        var village = eldraine.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getOrThrow(ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("renbefen", "eldraine_village")));
        // Finds the nearest Eldraine village start within a radius of 100 around the origin.
        BlockPos found = eldraine.getChunkSource().getGenerator().findNearestMapStructure(eldraine, HolderSet.direct(village), BlockPos.ZERO, 100, false).getFirst();
        // The village square's post stands at the middle of its start chunk.
        BlockPos post = eldraine.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, found.offset(8, 0, 8)).below();
        StructureStart start = eldraine.structureManager().getStructureWithPieceAt(post, village.value());
        assertTrue(start.isValid());
        // Takes the first jigsaw piece as the square. Its skin must use birch and mossy
        // cobblestone, with no oak or dirt path left.
        Map<String, Integer> square = blocks(eldraine, start.getPieces().stream().filter(p -> p instanceof PoolElementStructurePiece).findFirst().orElseThrow());
        assertTrue(square.containsKey("birch_planks") && square.containsKey("birch_log") && square.containsKey("mossy_cobblestone"), square.toString());
        assertFalse(square.containsKey("oak_planks") || square.containsKey("oak_log") || square.containsKey("dirt_path"), square.toString());
        // The SanctuaryWall piece must hold more than 100 stone bricks and some chiseled stone
        // bricks.
        Map<String, Integer> wall = blocks(eldraine, start.getPieces().stream().filter(p -> p instanceof SanctuaryWall).findFirst().orElseThrow());
        assertTrue(wall.getOrDefault("stone_bricks", 0) > 100 && wall.containsKey("chiseled_stone_bricks"), wall.toString());
        // A point 4000 blocks away on both axes lies in no structure.
        assertFalse(eldraine.structureManager().hasAnyStructureAt(found.offset(4000, 0, 4000)));
    }

    @Test
    void kumenaIsSeatedAtTheOrazcaWhereOneArrivesOnIxalan() throws CommandSyntaxException {
        ServerPlayer p = host.join();
        // Making the player an operator lets them run the planeswalk command.
        host.server.getPlayerList().op(p);
        assertEquals(1, host.type(p, true, "planeswalk ixalan"));
        host.tick(40);
        // Exactly one Wandering Mage whose boss is Kumena stands within 16 blocks of the arrival
        // point.
        assertEquals(1, p.level().getEntitiesOfClass(WanderingMage.class, p.getBoundingBox().inflate(16),
                m -> m.boss().filter(b -> b.is("kumena")).isPresent()).size());
        assertTrue(p.level().structureManager().getAllStructuresAt(p.blockPosition()).keySet().stream().anyMatch(s -> s instanceof OrazcaStructure));
    }

    @Test
    void theBoulevardsRampStopsWhereItMeetsTheGround() {
        ServerLevel level = host.level(PlaneGuard.plane("test_boulevard_ramp"));
        BlockState stone = Blocks.STONE.defaultBlockState();
        // The last stretch heads east from x 0 to 16 at a deck of 80, so its ramp runs down from y 79
        // at x 16. Ground at 70 meets it at x 25, and from x 32 on it falls away to 40.
        for (int x = 16; x < 48; x++)
            for (int z = -3; z <= 3; z++) level.setBlock(new BlockPos(x, x < 32 ? 70 : 40, z), stone, 3);
        BoulevardStructure.Piece piece = new BoulevardStructure.Piece(0, 0, 1, 0, 0, 16, true, 80,
                new BoulevardStructure.Blocks(stone, Blocks.POLISHED_TUFF.defaultBlockState(), stone, stone, stone, stone,
                        Blocks.TUFF_BRICKS.defaultBlockState()));
        // Post-processes chunks 0 to 2 in x and -1 to 0 in z, each with the chunk's full height
        // range, covering x 0 to 47 and z -16 to 15.
        for (int cx = 0; cx < 3; cx++)
            for (int cz = -1; cz <= 0; cz++)
                piece.postProcess(level, null, null, null, new BoundingBox(cx * 16, -64, cz * 16, cx * 16 + 15, 320, cz * 16 + 15),
                        new ChunkPos(cx, cz), null);
        // The ramp falls one block per block east from 79 at x 16, so its step at x 24 is at y 71,
        // just above the ground at 70.
        assertEquals(Blocks.TUFF_BRICKS, level.getBlockState(new BlockPos(24, 71, 0)).getBlock());
        // The ramp line is y = 95 − x. At x 25 that is 70, which is ground; at x 40 it is 55, well
        // above the lower ground at 40. No step may appear anywhere from x 25 on.
        for (int x = 25; x < 48; x++) assertNotEquals(Blocks.TUFF_BRICKS, level.getBlockState(new BlockPos(x, 95 - x, 0)).getBlock(), "step at x " + x);
    }
}
