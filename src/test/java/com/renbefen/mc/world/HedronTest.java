/*
 * Exercises the hedron builders and the two world-gen features on levels made per test, reading
 * blocks back to check what was placed. build is checked voxel by voxel against each voxel's part,
 * crash against a stone floor for depth and scar radius, and hangChain for where it stops. The
 * features are checked for which plane and which ground let them place.
 */
package com.renbefen.mc.world;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.world.HedronShape;
import org.junit.jupiter.api.Test;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import static org.junit.jupiter.api.Assertions.*;

class HedronTest {

    /**
     * Constructs a new level for the named plane on each call, and the tests rely on it holding no
     * blocks until they set some.
     */
    private static ServerLevel level(String plane) {
        return new ServerLevel(ModHost.get().server, PlaneGuard.plane(plane));
    }

    private static Block at(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getBlock();
    }

    /**
     * Lays a stone square (2*reach+1) blocks a side at height y, centred on x = z = 0. Flag 3
     * makes setBlock update neighbours and notify clients.
     */
    private static void floor(ServerLevel level, int reach, int y) {
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
        }
    }

    @Test
    void buildPlacesEveryVoxelByPartAndStyleAndSparesSolidBlocksUnlessDestructive() {
        ServerLevel level = level("test_hedron_build");
        HedronShape shape = HedronShape.upright(3.0, 7.0);
        Map<HedronShape.Voxel, HedronShape.Part> voxels = shape.voxels();
        BlockPos anchor = new BlockPos(0, 100, 0);
        HedronShape.Voxel glyph = voxels.entrySet().stream()
                .filter(e -> e.getValue() == HedronShape.Part.GLYPH).findFirst().orElseThrow().getKey();
        // One glyph voxel's world position is filled with stone before building, so the test can
        // see that a non-destructive build leaves that block alone.
        BlockPos blocked = anchor.offset(glyph.x(), glyph.y(), glyph.z());
        level.setBlock(blocked, Blocks.STONE.defaultBlockState(), 3);

        BlockPos low = Hedron.build(level, anchor, shape, Hedron.Style.FLOATING, false);
        // build returns the anchor moved down by Hedron.depth(shape) blocks, with x and z
        // unchanged.
        assertEquals(new BlockPos(0, 100 - Hedron.depth(shape), 0), low);
        Block band = Blocks.CUT_COPPER.waxed().unaffected();
        voxels.forEach((v, part) -> {
            BlockPos p = anchor.offset(v.x(), v.y(), v.z());
            if (p.equals(blocked)) return;
            assertEquals(switch (part) {
                case TIP -> Blocks.TUFF_BRICKS;
                case BAND -> band;
                case GLYPH -> Blocks.OCHRE_FROGLIGHT;
                case CARVING -> Blocks.CHISELED_TUFF;
                case BODY -> Blocks.POLISHED_TUFF;
            }, at(level, p), part + " at " + v);
        });
        assertEquals(Blocks.STONE, at(level, blocked));

        // A ruin, built over it destructively: the glyphs go out into the bands' weathered copper.
        Hedron.build(level, anchor, shape, Hedron.Style.RUIN, true);
        Block old = Blocks.CUT_COPPER.waxed().oxidized();
        assertEquals(old, at(level, blocked));
        voxels.forEach((v, part) -> {
            if (part == HedronShape.Part.BAND) assertEquals(old, at(level, anchor.offset(v.x(), v.y(), v.z())));
        });
    }

    @Test
    void aCrashSinksTheNoseBelowTheGroundAndScarsOnlyWithinItsRadius() {
        ServerLevel level = level("test_hedron_crash");
        floor(level, 14, 63);
        BlockPos ground = new BlockPos(0, 64, 0);
        // The fixed seed makes the scar's random blocks repeat from run to run. The floor at y 63
        // lies just under the ground position passed in.
        Hedron.crash(level, ground, 5.0, 12.0, 1, RandomSource.create(7));
        // Diameter 5 buries the lowest voxel 2 + 2 blocks under the ground position.
        assertNotEquals(Blocks.AIR, at(level, new BlockPos(0, 60, 0)));
        // The column from y 40 to 59 must be air, so the nose reaches y 60 and no deeper.
        for (int y = 40; y < 60; y++) assertEquals(Blocks.AIR, at(level, new BlockPos(0, y, 0)));
        int gouged = 0;
        for (int x = -14; x <= 14; x++) {
            for (int z = -14; z <= 14; z++) {
                Block b = at(level, new BlockPos(x, 63, z));
                boolean scar = b == Blocks.COARSE_DIRT || b == Blocks.GRAVEL || b == Blocks.TUFF;
                if (scar) gouged++;
                // Only columns more than 8 blocks from the centre must still be stone; nearer ones
                // may or may not be scarred.
                if (Math.hypot(x, z) > 8) assertEquals(Blocks.STONE, b, "outside the scar at " + x + "," + z);
            }
        }
        // More than 10 of the 29 by 29 floor blocks must have turned to coarse dirt, gravel or
        // tuff.
        assertTrue(gouged > 10, "gouged " + gouged);
    }

    @Test
    void aChainHangsInTheStylesCopperAndStopsAtTheFirstBlock() {
        ServerLevel level = level("test_hedron_chain");
        BlockPos top = new BlockPos(3, 90, 3);
        // Stone three blocks below the top stops the chain even though the requested length is 6.
        // The asserts expect links at the top and one and two below it, the stone untouched, and
        // air under the stone.
        level.setBlock(top.below(3), Blocks.STONE.defaultBlockState(), 3);
        Hedron.hangChain(level, top, 6, Hedron.Style.RUIN);
        for (int i = 0; i < 3; i++) assertEquals(Blocks.COPPER_CHAIN.waxed().oxidized(), at(level, top.below(i)));
        assertEquals(Blocks.STONE, at(level, top.below(3)));
        assertEquals(Blocks.AIR, at(level, top.below(4)));
    }

    /** The lowest placed block in the box around the origin, or Integer.MAX_VALUE when none is. */
    private static int lowestPlaced(ServerLevel level, int reach) {
        // Scans y upward from 0 to 199 across the square and returns at the first non-air block it
        // meets. Nothing below y 0 is looked at.
        for (int y = 0; y < 200; y++) {
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) return y;
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    @Test
    void hedronsRiseOnlyOnZendikarAndShardsOnlyPlantInFirmGround() {
        FloatingHedronFeature feature = new FloatingHedronFeature(NoneFeatureConfiguration.CODEC);
        BlockPos ground = new BlockPos(0, 64, 0);
        ServerLevel elsewhere = level("test_hedron_elsewhere");
        // Off Zendikar the feature returns false, and the check below finds no block in a 49 by 49
        // square, so it places nothing at all.
        assertFalse(feature.place(new FeaturePlaceContext<>(elsewhere, null, RandomSource.create(1), ground, NoneFeatureConfiguration.INSTANCE)));
        assertEquals(Integer.MAX_VALUE, lowestPlaced(elsewhere, 24));

        // On firm, level ground every variant places; the planted ones reach below the ground.
        boolean planted = false;
        // Each of twelve seeds gets a new Zendikar level with stone at y 63. Every seed must
        // place, and at least one must put a block under the floor.
        for (long seed = 0; seed < 12; seed++) {
            ServerLevel zendikar = new ServerLevel(ModHost.get().server, PlaneGuard.ZENDIKAR);
            floor(zendikar, 24, 63);
            assertTrue(feature.place(new FeaturePlaceContext<>(zendikar, null, RandomSource.create(seed), ground, NoneFeatureConfiguration.INSTANCE)));
            planted |= lowestPlaced(zendikar, 24) < 63;
        }
        assertTrue(planted);
        // Over thin air nothing is planted: only the floating kinds place, and they stay aloft.
        int floated = 0;
        // With no floor, placeAt either places a hedron whose lowest block is at y 70 or above,
        // six over the ground position, or places nothing at all. Both outcomes must occur among
        // the twelve seeds.
        for (long seed = 0; seed < 12; seed++) {
            ServerLevel air = new ServerLevel(ModHost.get().server, PlaneGuard.ZENDIKAR);
            boolean placed = FloatingHedronFeature.placeAt(air, ground, RandomSource.create(seed));
            int low = lowestPlaced(air, 24);
            if (placed) {
                floated++;
                assertTrue(low >= 64 + 6, "lowest " + low);
            } else {
                assertEquals(Integer.MAX_VALUE, low);
            }
        }
        assertTrue(floated > 0 && floated < 12);
    }

    @Test
    void aTemplateFeatureWithoutItsTemplatePlacesNothing() {
        TemplateFeature feature = new TemplateFeature(TemplateFeature.Config.CODEC);
        ServerLevel level = level("test_template_feature");
        // The config names a template id that does not exist, so placing must fail and no mage may
        // appear within 50 blocks.
        var config = new TemplateFeature.Config(Identifier.fromNamespaceAndPath("renbefen", "test_world/missing"), 1, true);
        assertFalse(feature.place(new FeaturePlaceContext<>(level, null, RandomSource.create(3), new BlockPos(0, 64, 0), config)));
        assertTrue(level.getEntitiesOfClass(com.renbefen.mc.entity.WanderingMage.class, new net.minecraft.world.phys.AABB(-50, 0, -50, 50, 128, 50)).isEmpty());
    }
}
