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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import static org.junit.jupiter.api.Assertions.*;

/** The planes' structures as the chunks generate them and the level's structure manager finds them. */
class StructuresTest {

    private final ModHost host = ModHost.get();

    /** The blocks inside a piece's box, counted by id. */
    private static Map<String, Integer> blocks(ServerLevel level, StructurePiece piece) {
        Map<String, Integer> out = new HashMap<>();
        var box = piece.getBoundingBox();
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ())))
            out.merge(BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock()).getPath(), 1, Integer::sum);
        return out;
    }

    @Test
    void eldrainesVillageIsFoundAndStandsWalledInItsSkin() {
        ServerLevel eldraine = host.level(PlaneGuard.plane("eldraine"));
        var village = eldraine.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getOrThrow(ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("renbefen", "eldraine_village")));
        BlockPos found = eldraine.getChunkSource().getGenerator().findNearestMapStructure(eldraine, HolderSet.direct(village), BlockPos.ZERO, 100, false).getFirst();
        // The village square's post stands at the middle of its start chunk.
        BlockPos post = eldraine.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, found.offset(8, 0, 8)).below();
        StructureStart start = eldraine.structureManager().getStructureWithPieceAt(post, village.value());
        assertTrue(start.isValid());
        Map<String, Integer> square = blocks(eldraine, start.getPieces().stream().filter(p -> p instanceof PoolElementStructurePiece).findFirst().orElseThrow());
        assertTrue(square.containsKey("birch_planks") && square.containsKey("birch_log") && square.containsKey("mossy_cobblestone"), square.toString());
        assertFalse(square.containsKey("oak_planks") || square.containsKey("oak_log") || square.containsKey("dirt_path"), square.toString());
        Map<String, Integer> wall = blocks(eldraine, start.getPieces().stream().filter(p -> p instanceof SanctuaryWall).findFirst().orElseThrow());
        assertTrue(wall.getOrDefault("stone_bricks", 0) > 100 && wall.containsKey("chiseled_stone_bricks"), wall.toString());
        assertFalse(eldraine.structureManager().hasAnyStructureAt(found.offset(4000, 0, 4000)));
    }

    @Test
    void kumenaIsSeatedAtTheOrazcaWhereOneArrivesOnIxalan() throws CommandSyntaxException {
        ServerPlayer p = host.join();
        host.server.getPlayerList().op(p);
        assertEquals(1, host.type(p, true, "planeswalk ixalan"));
        host.tick(40);
        assertEquals(1, p.level().getEntitiesOfClass(WanderingMage.class, p.getBoundingBox().inflate(16),
                m -> m.boss().filter(b -> b.is("kumena")).isPresent()).size());
        assertTrue(p.level().structureManager().getAllStructuresAt(p.blockPosition()).keySet().stream().anyMatch(s -> s instanceof OrazcaStructure));
    }
}
