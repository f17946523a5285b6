/*
 * Builds one terraced plateau into the world, chunk by chunk: postProcess visits every column
 * where the chunk and this piece overlap and, by the column's distance from the plan centre, draws
 * floor masonry, a rock skirt beyond the outer ring, or overgrowth, then adds an optional chest
 * and the top-disc garden. Floors are indexed from 0, the top disc, outward and downward, so ys
 * falls and rs grows with the index, and flight f climbs from floor f up to floor f - 1 in a band
 * just outside ring f - 1. Every choice comes from position hashes and value noise rather than the
 * shared random source, so neighbouring chunks drawing parts of the same piece agree at their
 * seams; only trees and chest loot use the random source. The plan and bridge list are saved to
 * NBT and read back with matching keys.
 */
package com.renbefen.mc.world.structure;

import com.renbefen.mc.registry.ModStructures;
import com.renbefen.mc.world.planes.OrazcaLances;
import com.renbefen.mc.world.planes.OrazcaMesas;
import com.renbefen.mc.world.planes.OrazcaTiers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * One tiered plateau piece: terraced ring floors with decorated facing
 * walls, stairs rising from floor to floor, a temple wall and crown
 * around the top disc, rock skirts under the outer rim, vine and leaf
 * overgrowth, and a garden on top. Bridge decks planned elsewhere are
 * kept clear when the floors are carved.
 */
public final class OrazcaRings extends StructurePiece {

    /**
     * Floor layout: heights ys and radii rs indexed 0 (top disc) to floors(), plus the start
     * bearing of each flight in stairs(); nothing here writes to it, and every column drawn reads
     * it.
     */
    private final OrazcaTiers.Plan plan;
    /**
     * Each entry holds seven ints: the floor index the bridge leaves from, then x, z and y of one
     * end and x, z and y of the other, as read by gate and deck and saved under b<k>_<a>.
     */
    private final List<int[]> bridges;

    /** Height of the crown band below the top floor. */
    static final int ROOF_TALL = 3;
    /** How far the crown reaches out past the temple wall. */
    static final int ROOF_OUT = 5;

    /** Farthest horizontal distance any part of one tier can reach. */
    static final int CELL_REACH = 57;

    /**
     * Clamps the piece's box horizontally to CELL_REACH blocks around the centre and to the given
     * area; vertically it spans FOOT_SCAN up to a storey above the top disc, which covers the
     * clearing that cut does above each floor. The bridge list is copied, so later changes to the
     * caller's list do not reach this piece.
     */
    public OrazcaRings(OrazcaTiers.Plan plan, BoundingBox area, List<int[]> bridges) {
        super(ModStructures.ORAZCA_RINGS.get(), 0,
                new BoundingBox(
                        Math.max(plan.cx() - CELL_REACH, area.minX()), FOOT_SCAN,
                        Math.max(plan.cz() - CELL_REACH, area.minZ()),
                        Math.min(plan.cx() + CELL_REACH, area.maxX()), plan.ys()[0] + STOREY,
                        Math.min(plan.cz() + CELL_REACH, area.maxZ())));
        this.plan = plan;
        this.bridges = List.copyOf(bridges);
    }

    /**
     * Rebuilds the plan from the keys addAdditionalSaveData writes; floors defaults to 1 and every
     * other missing key to 0.
     */
    public OrazcaRings(CompoundTag tag) {
        super(ModStructures.ORAZCA_RINGS.get(), tag);
        int n = tag.getIntOr("floors", 1);
        // ys and rs hold floors + 1 entries (top disc plus each ring) while stairs holds one per
        // flight, matching the save loop.
        int[] ys = new int[n + 1];
        int[] rs = new int[n + 1];
        double[] stairs = new double[n];
        for (int i = 0; i <= n; i++) {
            ys[i] = tag.getIntOr("y" + i, 0);
            rs[i] = tag.getIntOr("r" + i, 0);
            if (i < n) {
                stairs[i] = tag.getDoubleOr("s" + i, 0);
            }
        }
        this.plan = new OrazcaTiers.Plan(
                tag.getIntOr("i", 0), tag.getIntOr("j", 0), tag.getIntOr("cx", 0), tag.getIntOr("cz", 0),
                ys, rs, stairs);
        List<int[]> b = new ArrayList<>();
        // Each bridge comes back as seven ints under b<k>_<a>; a missing count key gives no
        // bridges.
        for (int k = 0, m = tag.getIntOr("bridges", 0); k < m; k++) {
            int[] p = new int[7];
            for (int a = 0; a < 7; a++) {
                p[a] = tag.getIntOr("b" + k + "_" + a, 0);
            }
            b.add(p);
        }
        this.bridges = b;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // This key set must stay in step with the tag constructor: i, j, cx, cz, floors, a y and r
        // per floor, an s per flight, and seven b<k>_<a> values per bridge.
        tag.putInt("i", plan.i());
        tag.putInt("j", plan.j());
        tag.putInt("cx", plan.cx());
        tag.putInt("cz", plan.cz());
        tag.putInt("floors", plan.floors());
        for (int i = 0; i <= plan.floors(); i++) {
            tag.putInt("y" + i, plan.ys()[i]);
            tag.putInt("r" + i, plan.rs()[i]);
            if (i < plan.floors()) {
                tag.putDouble("s" + i, plan.stairs()[i]);
            }
        }
        tag.putInt("bridges", bridges.size());
        for (int k = 0; k < bridges.size(); k++) {
            for (int a = 0; a < 7; a++) {
                tag.putInt("b" + k + "_" + a, bridges.get(k)[a]);
            }
        }
    }

    /**
     * Short alias for OrazcaStructure.block, which looks up a block by its id string.
     */
    static BlockState s(String id) {
        return OrazcaStructure.block(id);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator chunks,
            RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos origin) {
        int[] ys = plan.ys();
        int[] rs = plan.rs();
        int y0 = ys[0];
        int r0 = rs[0];
        int n = plan.floors();

        // Intersecting the chunk with the piece box limits this call to the columns it may write;
        // each placement is still checked against the chunk, so parts drawn in different chunks
        // join without overlap.
        int xMin = Math.max(chunk.minX(), boundingBox.minX());
        int xMax = Math.min(chunk.maxX(), boundingBox.maxX());
        int zMin = Math.max(chunk.minZ(), boundingBox.minZ());
        int zMax = Math.min(chunk.maxZ(), boundingBox.maxZ());

        for (int x = xMin; x <= xMax; x++) {
            for (int z = zMin; z <= zMax; z++) {
                // Horizontal distance from the plateau centre; every ring, band and decoration
                // below is chosen by comparing this against the radii.
                double off = Math.hypot(x - plan.cx(), z - plan.cz());

                // Columns that pass the ownership test with margin 0 get the full treatment; the
                // second test, with ROOF_OUT in place of 0, lets further columns receive skirt
                // rock only.
                if (OrazcaTiers.owner(x, z, plan.i(), plan.j(), 0)) {
                    // Past the outermost ring plus half a block only skirt and overgrowth apply,
                    // and skirt itself does nothing beyond SKIRT blocks.
                    if (off > plan.outer() + 0.5) {
                        // beyond the outermost ring: rock skirt only
                        skirt(level, chunk, x, z, off, ys[n], rs[n]);
                        overgrow(level, chunk, x, z, off, n, ys, rs);
                    } else {
                        column(level, chunk, x, z, off, y0, r0, n, ys, rs);
                        overgrow(level, chunk, x, z, off, n, ys, rs);
                    }
                } else if (OrazcaTiers.owner(x, z, plan.i(), plan.j(), ROOF_OUT)) {
                    skirt(level, chunk, x, z, off, ys[n], rs[n]);
                }
            }
        }

        // Occasional loot chest on the first floor, opposite the first stair.
        if (n > 0 && OrazcaMesas.unit(OrazcaMesas.hash(plan.i() * 29L + 3, plan.j() * 23L - 7), 5) < 0.35) {
            // Bearing half a turn from the first flight's start, at radius r0 + 1.5 on the first
            // ring just outside the top disc; e.g. r0 = 10 and a bearing of 0 put the chest
            // round(11.5) = 12 blocks east of the centre, one block above floor 1.
            double a = plan.stairs()[0] + Math.PI;
            BlockPos at = new BlockPos(
                    plan.cx() + (int) Math.round(Math.cos(a) * (r0 + 1.5)), ys[1] + 1,
                    plan.cz() + (int) Math.round(Math.sin(a) * (r0 + 1.5)));
            // Only the chunk that contains the spot places the chest, so it is set once.
            if (chunk.isInside(at)) {
                level.setBlock(at, Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
                RandomizableContainer.setBlockEntityLootTable(level, random, at, OrazcaStructure.LOOT);
            }
        }

        // The garden runs after every column is drawn, so its plants sit on finished topsoil.
        garden(level, chunks, chunk, random, y0, r0, OrazcaLances.onRings(plan));
    }

    /**
     * Vine curtains and the odd leaf clump hanging from the one-block
     * band just outside each ring's edge, with extra curtains every
     * storey down the lowest floor's face. Placement is hashed from the
     * position so every chunk reaches the same answer.
     */
    private void overgrow(WorldGenLevel level, BoundingBox chunk,
            int x, int z, double off, int n, int[] ys, int[] rs) {
        double a = Math.atan2(z - plan.cz(), x - plan.cx());
        for (int i = 1; i <= n; i++) {
            // Only the one-block band just outside ring i qualifies, and not where flight i + 1
            // runs, because that band is its walking band and vines there would block the steps.
            if (off <= rs[i] + 0.5 || off > rs[i] + 1.5 || (i < n && onStair(i + 1, off, a, ys, rs))) {
                continue;
            }
            // The hash mixes in i, so different rings draw independently at the same column.
            long h = OrazcaMesas.hash(x * 13L + i, z * 7L - i);
            BlockState vine = vine(towardCentre(x, z));

            // Stop above the next floor down, or at a fixed height under the last one.
            int bottomOut = (i < n ? ys[i + 1] + 1 : 56);
            // room is the free height between the floor's underside and bottomOut; e.g. ys[i] =
            // 100 and ys[i + 1] = 88 give bottomOut 89 and room 10, so a curtain is 2 to 11 long
            // from y 99 and hang stops it at 89.
            int room = ys[i] - 1 - bottomOut;
            if (room <= 0) {
                continue;
            }

            if (OrazcaMesas.unit(h, 0) < 0.5) {
                // For the lowest floor the random part is capped at 40 blocks, since its bottom is
                // a fixed height rather than the next floor.
                int hang = 2 + (int) (OrazcaMesas.unit(h, 1) * Math.min(room, i < n ? room : 40));
                hang(level, chunk, x, z, ys[i] - 1, hang, bottomOut, vine);
            }

            // A short stack of up to three leaf blocks somewhere under the floor.
            if (OrazcaMesas.unit(h, 2) < 0.14) {
                // top lies at most min(room, 14) below the underside; the stack goes down at most
                // two more blocks, never below bottomOut, and only fills air.
                int top = ys[i] - 1 - (int) (OrazcaMesas.unit(h, 3) * Math.min(room, 14));
                for (int y = top; y >= Math.max(top - 2, bottomOut); y--) {
                    BlockPos at = new BlockPos(x, y, z);
                    if (chunk.isInside(at) && level.getBlockState(at).isAir()) {
                        level.setBlock(at, leaves(h + y), Block.UPDATE_CLIENTS);
                    }
                }
            }

            // Lowest floor: more curtains and leaves, one course per storey down its face.
            if (i == n) {
                // Courses start one storey below the underside and step down a storey at a time
                // while above bottomOut; each course's hash includes y, so courses draw
                // independently.
                for (int y = ys[i] - 1 - STOREY; y > bottomOut; y -= STOREY) {
                    long hh = OrazcaMesas.hash(x * 5L + y, z * 3L - y);
                    if (OrazcaMesas.unit(hh, 0) < 0.30) {
                        hang(level, chunk, x, z, y, 3 + (int) (OrazcaMesas.unit(hh, 1) * STOREY),
                                bottomOut, vine);
                    }
                    if (OrazcaMesas.unit(hh, 2) < 0.08) {
                        // The moss clump drops up to a storey below its course and is skipped if
                        // that would put it below bottomOut.
                        BlockPos moss = new BlockPos(x, y - (int) (OrazcaMesas.unit(hh, 3) * STOREY), z);
                        if (moss.getY() >= bottomOut && chunk.isInside(moss) && level.getBlockState(moss).isAir()) {
                            level.setBlock(moss, leaves(hh), Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
    }

    /** The horizontal direction from this column toward the plateau
     * centre, along the dominant axis. */
    private Direction towardCentre(int x, int z) {
        // When |dx| equals |dz| the result falls to the z axis.
        double dx = plan.cx() - x;
        double dz = plan.cz() - z;
        return Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    private static BlockState vine(Direction face) {
        // Sets only the vine side facing the given direction, so curtains cling to the wall on the
        // centre side.
        return Blocks.VINE.defaultBlockState().setValue(VineBlock.getPropertyForFace(face), true);
    }

    /** Hangs vines down from {@code topY}, stopping at the first non-air block. */
    private static void hang(WorldGenLevel level, BoundingBox chunk,
            int x, int z, int topY, int length, int bottomY, BlockState vine) {
        // Runs at most length blocks down from topY and never below bottomY; positions outside the
        // chunk are skipped without ending the run, so the part inside this chunk is still drawn,
        // while any non-air block ends it.
        for (int y = topY; y > topY - length && y >= bottomY; y--) {
            BlockPos at = new BlockPos(x, y, z);
            if (!chunk.isInside(at)) {
                continue;
            }
            if (!level.getBlockState(at).isAir()) {
                break;
            }
            level.setBlock(at, vine, Block.UPDATE_CLIENTS);
        }
    }

    /** A persistent jungle, azalea or flowering azalea leaf block. */
    private static BlockState leaves(long h) {
        // Slot 3 of the hash: below 0.45 jungle, below 0.80 azalea, else flowering azalea;
        // persistence keeps the leaves from decaying without nearby logs.
        double u = OrazcaMesas.unit(h, 3);
        BlockState leaf = u < 0.45 ? Blocks.JUNGLE_LEAVES.defaultBlockState()
                : u < 0.80 ? Blocks.AZALEA_LEAVES.defaultBlockState()
                : Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState();
        return leaf.setValue(LeavesBlock.PERSISTENT, true);
    }

    /** Solid terrain: not air, not replaceable, no fluid. */
    private static boolean mountain(BlockState here) {
        // Replaceable blocks such as short grass, and anything holding fluid, do not count, so
        // ground scans pass through them.
        return !here.isAir() && !here.canBeReplaced() && here.getFluidState().isEmpty();
    }

    /** Lowest height the ground scan goes down to. */
    static final int FOOT_SCAN = 52;
    /** Skirts reach this far past the outermost ring. */
    static final int SKIRT = 5;
    /** Width of a stair's walking band. */
    static final double STAIR_WALK = 2.0;
    /** Width of a stair's rail band. */
    static final double STAIR_RAIL = 1.0;
    static final int STOREY = 12;

    /** Topmost solid terrain block at or below {@code from}, or
     * MIN_VALUE if none is found above {@link #FOOT_SCAN}. */
    private static int ground(WorldGenLevel level, int x, int z, int from) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, from, z);
        // The loop stops above FOOT_SCAN, so y equal to FOOT_SCAN itself is never tested.
        for (int y = from; y > FOOT_SCAN; y--) {
            if (mountain(level.getBlockState(at.setY(y)))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** How far rock rises above the ground under a floor: grows with
     * the drop, wanders with value noise, clamped to 3-14 blocks. */
    private static int peek(int x, int z, int drop) {
        // Example: a drop of 50 with noise exactly 0.5 gives 6 + 0 = 6; a drop of 200 gives at
        // least 21.5 and is clamped to 14.
        double wander = (OrazcaMesas.valueNoise(x, z, 9) - 0.5) * 5.0;
        return (int) Math.round(Math.clamp(drop * 0.12 + wander, 3.0, 14.0));
    }

    /** Top of the rock foot under walkway {@code walk}, or MIN_VALUE
     * when there is no ground or it is less than six blocks below. */
    private static int footTop(WorldGenLevel level, int x, int z, int walk) {
        // The scan starts just under the walkway, and a foot is only added when the walkway is at
        // least six blocks above terrain.
        int ground = ground(level, x, z, walk - 1);
        return ground == Integer.MIN_VALUE || walk - ground < 6
                ? Integer.MIN_VALUE : ground + peek(x, z, walk - ground);
    }

    /** A rock slope with a grass or moss cap just outside the outer
     * ring, falling off with distance from it. */
    private void skirt(WorldGenLevel level, BoundingBox chunk,
            int x, int z, double off, int walk, int rad) {
        // under is how far past the outer ring's edge this column lies; only the first SKIRT
        // blocks get rock.
        double under = off - (rad + 0.5);
        if (under <= 0 || under > SKIRT) {
            return;
        }
        int ground = ground(level, x, z, walk - 1);
        if (ground == Integer.MIN_VALUE || walk - ground < 6) {
            return;
        }
        // Height drops about 2.2 blocks per block outward, less a hashed 0 to 2; e.g. peek 8,
        // under 2 and a hash unit of 0.5 give 8 - round(5.4) = 3, so three blocks rise above
        // ground, while zero or less places nothing.
        int tall = peek(x, z, walk - ground)
                - (int) Math.round(under * 2.2 + OrazcaMesas.unit(OrazcaMesas.hash(x * 7L, z * 11L), 0) * 2.0);

        for (int k = 1; k <= tall; k++) {
            BlockPos at = new BlockPos(x, ground + k, z);
            // Solid terrain already in place is kept, so the skirt only fills gaps; if the topmost
            // position is already solid, no grass or moss cap is set.
            if (!chunk.isInside(at) || mountain(level.getBlockState(at))) {
                continue;
            }
            level.setBlock(at, k == tall
                    ? s(OrazcaMesas.unit(OrazcaMesas.hash(x, z * 3L), 1) < 0.6 ? "grass_block" : "moss_block")
                    : rock(x, ground + k, z), Block.UPDATE_CLIENTS);
        }
    }

    private static BlockState rock(int x, int y, int z) {
        // Every seventh layer is a calcite stripe, shifted by the value noise so stripes wave
        // across the face; other blocks are andesite when their hashed unit is below 0.10, else
        // diorite.
        if (Math.floorMod(y + (int) (OrazcaMesas.valueNoise(x, z, 13) * 4), 7) == 0) {
            return s("calcite");
        }
        return OrazcaMesas.unit(OrazcaMesas.hash(x * 3L + y, z * 5L - y), 2) < 0.10
                ? s("andesite") : s("diorite");
    }


    /** Whether bearing {@code a} at distance {@code off} lies within
     * 2.5 blocks of arc of a bridge leaving floor {@code i}. */
    private boolean gate(int i, double a, double off) {
        for (int[] b : bridges) {
            // Only bridges recorded for floor i can open a gap in that floor's rail.
            if (b[0] != i) {
                continue;
            }
            // The bearing is taken to whichever end lies farther from the centre, where the bridge
            // heads away from this plateau.
            boolean fromA = Math.hypot(b[1] - plan.cx(), b[2] - plan.cz())
                    < Math.hypot(b[4] - plan.cx(), b[5] - plan.cz());
            double g = fromA ? Math.atan2(b[5] - plan.cz(), b[4] - plan.cx())
                    : Math.atan2(b[2] - plan.cz(), b[1] - plan.cx());
            // IEEEremainder wraps the angle difference into -pi to pi, and times off it gives arc
            // length in blocks; e.g. off 20 and a difference of 0.1 rad give 2 blocks, inside the
            // 2.5 limit.
            if (Math.abs(Math.IEEEremainder(a - g, Math.PI * 2)) * off <= 2.5) {
                return true;
            }
        }
        return false;
    }

    // -- Stairs ---------------------------------------------------------

    private static int stairLength(int i, int[] ys) {
        // Delegates so the flight length drawn here is the same one OrazcaTiers uses.
        return OrazcaTiers.stairLength(i, ys);
    }

    /** Distance along flight {@code i} at bearing {@code a}, or -1 past
     * its end. The angle is rounded to a fixed step so neighbouring
     * chunks land on the same step. */
    private double stairAlong(int i, double a, int[] ys, int[] rs) {
        // mid is the radius at which arc length is measured; the bearing past the flight's start
        // is rounded to 1e-4 rad, wrapped into 0 to 2pi with floorMod on longs, and multiplied by
        // mid, e.g. mid 20 and 0.5 rad past the start give 10 blocks along.
        double mid = OrazcaTiers.stairMiddle(i, rs);
        long ai = Math.round((a - plan.stairs()[i - 1]) * 10000.0);
        long twoPi = Math.round(2 * Math.PI * 10000.0);
        double along = (double) Math.floorMod(ai, twoPi) / 10000.0 * mid;
        // Half a block of slack is allowed past the last step; because the angle wraps a full
        // turn, bearings just before the start count as nearly a full turn along and so fall past
        // the end.
        return along <= stairLength(i, ys) + 0.5 ? along : -1;
    }

    /** On flight {@code i}'s walking or rail band at bearing {@code a},
     * just outside the previous floor's ring. */
    private boolean onStair(int i, double off, double a, int[] ys, int[] rs) {
        // The band is three blocks wide: e.g. rs[i - 1] = 20 covers off in (20.5, 23.5], the first
        // two blocks walking and the last one rail.
        double below = rs[i - 1];
        return off > below + 0.5 && off <= below + 0.5 + STAIR_WALK + STAIR_RAIL
                && stairAlong(i, a, ys, rs) >= 0;
    }

    /** On any flight's band at bearing {@code a}. */
    private boolean onAnyStair(double off, double a, int n, int[] ys, int[] rs) {
        // Tests flights 1 to n in order and returns at the first hit.
        for (int i = 1; i <= n; i++) {
            if (onStair(i, off, a, ys, rs)) {
                return true;
            }
        }
        return false;
    }

    /** Whether bearing {@code a} on floor {@code i} is at the upper end
     * of flight {@code i + 1}, where the rail must stay open. */
    private boolean stairTop(int i, double a, int n, int[] ys, int[] rs) {
        // Only floors 1 to n - 1 are tested, since flight i + 1 must exist for its top to land on
        // floor i.
        if (i < 1 || i >= n) {
            return false;
        }
        // Example: with a length of 10, along from 7 to 10.5 counts as the top, and the -1
        // returned for bearings past the end fails the test.
        double top = stairAlong(i + 1, a, ys, rs);
        // The last three blocks of the flight count as its top.
        return top >= stairLength(i + 1, ys) - 3;
    }

    // -- Bridge decks (planned elsewhere, cut here) ---------------------

    /** The bridge deck height over column {@code (x, z)}, or MIN_VALUE
     * off every bridge. */
    private int deck(int x, int z) {
        for (int[] b : bridges) {
            // Ends are A (b[1], b[2], b[3]) and B (b[4], b[5], b[6]) as x, z, y; the bridge is
            // walked along whichever horizontal axis it spans more of.
            int ax = b[1], az = b[2], ay = b[3], bx = b[4], bz = b[5], by = b[6];
            boolean xw = Math.abs(bx - ax) >= Math.abs(bz - az);
            int axis = Math.max(1, Math.max(Math.abs(bx - ax), Math.abs(bz - az)));
            // t counts blocks from A toward B along that axis, and columns before A or past B are
            // skipped; axis is at least 1, so the divisions below never divide by zero.
            int t = xw ? (x - ax) * Integer.signum(bx - ax) : (z - az) * Integer.signum(bz - az);
            if (t < 0 || t > axis) {
                continue;
            }
            // Distance from the straight line between the ends; e.g. A (0, 0, y 70), B (10, 4, y
            // 80) and column (5, 3) give t 5, line z round(4 * 5 / 10) = 2, across 1, and a deck
            // height of 75.
            int across = xw
                    ? z - (az + Math.round((float) (bz - az) * t / axis))
                    : x - (ax + Math.round((float) (bx - ax) * t / axis));
            if (Math.abs(across) <= 2) {
                // The first bridge whose five-block-wide strip (across -2 to 2) covers the column
                // decides the height.
                return ay + Math.round((float) (by - ay) * t / axis);
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Clears the column from {@code from} to {@code top}, leaving the
     * blocks around a bridge deck untouched. */
    private void cut(WorldGenLevel level, BoundingBox chunk, int x, int z, int from, int top) {
        int deck = deck(x, z);
        for (int y = from; y <= top; y++) {
            // Keeps the deck layer, one block under it and two above; off every deck, deck is
            // MIN_VALUE and deck - 1 wraps to MAX_VALUE, so every y passes the first test and the
            // whole range is cleared.
            if (y < deck - 1 || y > deck + 2) {
                OrazcaStructure.clear(level, chunk, x, y, z);
            }
        }
    }

    /** One column of masonry at horizontal distance {@code off}, with
     * the top floor at {@code top}. */
    private void column(WorldGenLevel level, BoundingBox chunk,
            int x, int z, double off, int top, int r0, int n, int[] ys, int[] rs) {
        // This hash seeds the column's surface choices: topsoil, moss, leaf kind and inner plants.
        long h = OrazcaMesas.hash(x * 31L + 7, z * 17L - 3);
        double a = Math.atan2(z - plan.cz(), x - plan.cx());

        // The floor this column belongs to: the top disc (0) or the
        // first ring that contains it.
        int i = -1;
        if (off <= r0 + 0.5) {
            i = 0;
        } else {
            for (int k = 1; k <= n && i < 0; k++) {
                if (off <= rs[k] + 0.5) {
                    i = k;
                }
            }
        }
        // i stays -1 when the column lies past every ring; then only the temple, crown and stair
        // steps below can touch it.
        if (i >= 0) {
            int y = ys[i];
            double outer = i == 0 ? r0 : rs[i];
            double inner = i == 0 ? 0 : rs[i - 1];
            // The outer block or so of a floor is its facing; inside that the fill is plain
            // sandstone.
            boolean hardEdge = off > outer - 1.5;
            // Facing columns of middle floors keep building down to the next floor's level.
            int mid = i > 0 && i < n ? ys[i + 1] : y;
            // Lowest floor: rock foot under it where the ground is far enough below.
            int foot = i == n ? footTop(level, x, z, y) : Integer.MIN_VALUE;
            // Builds downward from the floor surface; the surface itself is never stopped by
            // terrain, so the walking layer is always set wherever it falls in the chunk.
            for (int yy = y; yy > FOOT_SCAN; yy--) {
                BlockPos at = new BlockPos(x, yy, z);
                if (!chunk.isInside(at)) {
                    continue;
                }
                // Stop at solid terrain.
                if (yy < y && mountain(level.getBlockState(at))
                        && (!hardEdge || yy <= mid)) {
                    break;
                }
                BlockState block;
                // Below foot the column is rock whatever layer it would otherwise be, so the
                // lowest floor stands on a rock foot.
                if (yy <= foot) {
                    block = rock(x, yy, z);
                } else if (yy == y) {
                    if (i == 0) {
                        block = topsoil(h);
                    } else {
                        block = OrazcaMesas.unit(h, 1) < 0.16
                                ? s("moss_block") : paving(x, z, off, outer);
                    }
                } else if (i == 0 && yy >= y - 3) {
                    block = s("dirt");
                } else if (hardEdge) {
                    block = facing(yy, y, a, off, outer);
                } else {
                    block = s("sandstone");
                }
                level.setBlock(at, block, Block.UPDATE_CLIENTS);
            }

            if (i > 0) {
                // Clears from just above the floor to a storey above the top disc, except around
                // bridge decks; it runs before the rail, plants, temple wall, crown and stairs so
                // those are not erased.
                cut(level, chunk, x, z, y + 1, top + STOREY);
                // No rail where a bridge leaves or the next flight arrives.
                boolean notched = gate(i, a, off)
                        || stairTop(i, a, n, ys, rs);
                if (off > outer - 0.8 && !notched) {
                    // Rail along the outer edge: gold posts with lanterns,
                    // leaf hedges and sandstone wall between.
                    boolean post = Math.floorMod((int) Math.round(a * outer), 6) == 0;
                    // The hedge draw hashes arc length divided by 3 together with the floor, so
                    // hedges come in runs of about three blocks and differ from floor to floor.
                    boolean green = !post && OrazcaMesas.unit(OrazcaMesas.hash(
                            Math.round(a * outer) / 3, i * 31L + plan.i()), 0) < 0.3;
                    OrazcaStructure.set(level, chunk, x, y + 1, z,
                            post ? Blocks.GOLD_BLOCK.defaultBlockState()
                                    : green ? leaves(h) : s("sandstone_wall"));
                    if (post) {
                        OrazcaStructure.set(level, chunk, x, y + 2, z,
                                Blocks.LANTERN.defaultBlockState());
                    }
                }
                // Plants along the inner edge, off the stairs and openings.
                if (off < inner + 2.2 && !notched && !onStair(i, off, a, ys, rs)
                        && OrazcaMesas.unit(h, 2) < 0.35) {
                    OrazcaStructure.set(level, chunk, x, y + 1, z,
                            OrazcaMesas.unit(h, 3) < 0.5
                                    ? s("flowering_azalea") : s("moss_carpet"));
                }
            }
        }

        // temple wall from the first ring up to the crown
        if (n > 0 && off > r0 - 1.5 && off <= r0 + 0.5) {
            // The wall rises from one block above floor 1 to top - 3, just under the three-block
            // crown band.
            int crown = top - 3;
            for (int y = ys[1] + 1; y <= crown; y++) {
                OrazcaStructure.set(level, chunk, x, y, z, wall(y, ys[1], a, r0));
            }
        }

        // crown around the temple wall, level with the top disc
        if (off > r0 + 0.5 && off <= r0 + ROOF_OUT + 0.5) {
            // The band covers top - 2 to top; the crown's outermost block ring gets a gold stripe
            // just under its smooth top.
            for (int y = top - 3 + 1; y <= top; y++) {
                BlockState cap = y == top ? s("smooth_sandstone")
                        : off > r0 + ROOF_OUT - 0.5 && y == top - 1
                                ? Blocks.GOLD_BLOCK.defaultBlockState() : s("cut_sandstone");
                OrazcaStructure.set(level, chunk, x, y, z, cap);
            }
            // parapet on the crown's rim with a spire every 12 blocks
            if (off > r0 + ROOF_OUT - 0.6) {
                // Arc length is measured at the rim radius r0 + ROOF_OUT, so spires fall about
                // every 12 blocks around that circle.
                long along = Math.round(a * (r0 + ROOF_OUT));
                if (Math.floorMod(along, 12) == 0) {
                    spire(level, chunk, x, top + 1, z);
                } else {
                    OrazcaStructure.set(level, chunk, x, top + 1, z,
                            s("sandstone_wall"));
                }
            }
            // hanging lanterns under the crown, kept off the first stair
            if (Math.floorMod((int) Math.round(a * (r0 + 3)), 9) == 0
                    && Math.abs(off - (r0 + 3)) < 0.5
                    && (n == 0 || !onStair(1, off, a, ys, rs))) {
                OrazcaStructure.set(level, chunk, x, top - 3, z,
                        Blocks.LANTERN.defaultBlockState()
                                .setValue(LanternBlock.HANGING, true));
            }
        }

        // Stairs are drawn last in each column, so their fill and headroom override the floor,
        // cut, rail and crown work above.
        for (int f = 1; f <= n; f++) {
            stairStep(level, chunk, x, z, off, a, f, ys, rs);
        }
    }

    /** One column of flight {@code f}: solid fill up to the step,
     * a slab on half steps, and headroom cleared above. The rail band
     * sits a block higher than the walking band. */
    private void stairStep(WorldGenLevel level, BoundingBox chunk,
            int x, int z, double off, double a, int f, int[] ys, int[] rs) {
        if (!onStair(f, off, a, ys, rs)) {
            return;
        }
        // step counts whole blocks along, capped at the last step so the half-block slack past the
        // end still maps onto it.
        int step = (int) Math.min(Math.floor(stairAlong(f, a, ys, rs)),
                stairLength(f, ys) - 1);
        boolean rail = off > rs[f - 1] + 0.5 + STAIR_WALK;
        // Heights are in half blocks: e.g. step 4 on the walking band gives halves 5, so tread
        // fills ys[f] + 1 to ys[f] + 2, a slab sits at ys[f] + 3 and clearing starts at ys[f] + 4;
        // the rail band at the same step gives halves 7, one block higher.
        int halves = step + 1 + (rail ? 2 : 0);
        int y = ys[f] + halves / 2;
        BlockState tread = s(rail ? "cut_sandstone" : "smooth_sandstone");
        for (int yy = ys[f] + 1; yy <= y; yy++) {
            OrazcaStructure.set(level, chunk, x, yy, z, tread);
        }
        int from = y + 1;
        if (halves % 2 == 1) {
            OrazcaStructure.set(level, chunk, x, y + 1, z,
                    s(rail ? "cut_sandstone_slab" : "smooth_sandstone_slab"));
            from++;
        }
        // the first flight clears all the way up to the top floor once it reaches the crown band
        int top = f == 1 && from + 3 >= ys[0] - 3 + 1
                ? ys[0] : from + 3;
        for (int yy = from; yy <= top; yy++) {
            OrazcaStructure.clear(level, chunk, x, yy, z);
        }
    }

    /** Grass, moss or rooted dirt for the top disc. */
    private static BlockState topsoil(long h) {
        // Slot 0 of the hash: below 0.60 grass, below 0.90 moss, else rooted dirt.
        double u = OrazcaMesas.unit(h, 0);
        return u < 0.60 ? Blocks.GRASS_BLOCK.defaultBlockState()
                : u < 0.90 ? s("moss_block") : s("rooted_dirt");
    }

    /** Checkered sandstone paving with a copper band two blocks in
     * from the ring's outer edge. */
    private static BlockState paving(int x, int z, double off, double disc) {
        // The copper band covers columns within half a block of disc - 2, e.g. distances 27.5 to
        // 28.5 for an outer radius of 30; elsewhere the parity of x + z picks smooth or cut
        // sandstone.
        if (Math.abs(off - (disc - 2.0)) < 0.5) {
            return s("waxed_oxidized_cut_copper");
        }
        return Math.floorMod(x + z, 2) == 0
                ? s("smooth_sandstone") : s("cut_sandstone");
    }


    /** Facing wall under a ring's edge: a cut sandstone lip, then
     * repeating 12-block bands of honeycomb with gold and copper
     * stripes and chiseled accents. */
    private static BlockState facing(int y, int base, double a, double off, double r0) {
        // up is the depth below the floor surface; the remainder of up by 12 picks the band, e.g.
        // a depth of 14 gives remainder 2, gold. The r0 argument is the ring's outer radius as
        // passed by column, used only to turn the bearing into arc length.
        int up = base - y;
        if (up == 0 || up == 1) {
            return s("cut_sandstone");
        }
        int crack = up % 12;
        if (up >= 12 && crack == 0) {
            return s("cut_sandstone");
        }
        if (crack == 2) {
            return Blocks.GOLD_BLOCK.defaultBlockState();
        }
        if (crack == 6) {
            return s("waxed_oxidized_cut_copper");
        }
        long along = Math.round(a * r0);
        if (crack >= 3 && crack <= 4 && Math.floorMod((int) along, 5) == 0) {
            return s("chiseled_sandstone");
        }
        return s("honeycomb_block");
    }

    /** The temple wall: chiseled pilasters with gold every fourth
     * course, black glass windows between, honeycomb elsewhere. */
    private static BlockState wall(int y, int base, double a, double r0) {
        // along repeats every seven blocks of arc around the top disc: 0 is a pilaster, and 2 to 4
        // over courses 2 to 5 above floor 1 make a window three wide and four tall; e.g. up 7 at
        // along 0 gives 7 % 4 == 3, gold.
        int up = y - base;
        int along = Math.floorMod((int) Math.round(a * r0), 7);
        if (along == 0) {
            return up % 4 == 3 ? Blocks.GOLD_BLOCK.defaultBlockState()
                    : s("chiseled_sandstone");
        }
        if (along >= 2 && along <= 4 && up >= 2 && up <= 5) {
            // window, with a cut sandstone block at the middle of its top row
            return up == 5 && along == 3 ? s("cut_sandstone")
                    : s("black_stained_glass");
        }
        return s("honeycomb_block");
    }

    /** Two gold blocks topped with a lightning rod and an end rod. */
    private static void spire(WorldGenLevel level, BoundingBox chunk, int x, int y, int z) {
        OrazcaStructure.set(level, chunk, x, y, z, Blocks.GOLD_BLOCK.defaultBlockState());
        OrazcaStructure.set(level, chunk, x, y + 1, z, Blocks.GOLD_BLOCK.defaultBlockState());
        OrazcaStructure.set(level, chunk, x, y + 2, z, s("lightning_rod"));
        OrazcaStructure.set(level, chunk, x, y + 3, z, s("end_rod"));
    }

    /** Groundcover, flowers and the odd tree on the top disc, then vine
     * curtains off the crown's rim. */
    private void garden(WorldGenLevel level, ChunkGenerator chunks, BoundingBox chunk,
            RandomSource random, int y0, int r0, List<OrazcaLances.Lance> lances) {
        // The configured-feature registry is looked up once per call and used only for trees.
        var registry = level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE);
        // Duplicates weight the draw: azalea tree and jungle bush two in five each, fancy oak one
        // in five.
        String[] trees = { "minecraft:azalea_tree", "minecraft:jungle_bush",
                "minecraft:jungle_bush", "minecraft:azalea_tree", "minecraft:fancy_oak" };

        for (int x = Math.max(chunk.minX(), plan.cx() - r0); x <= Math.min(chunk.maxX(), plan.cx() + r0); x++) {
            for (int z = Math.max(chunk.minZ(), plan.cz() - r0); z <= Math.min(chunk.maxZ(), plan.cz() + r0); z++) {
                double off = Math.hypot(x - plan.cx(), z - plan.cz());
                // Keeps plants off the outer 1.5 blocks, which is exactly where the temple wall
                // stands.
                if (off > r0 - 1.5) {
                    continue;
                }
                // keep plants off the lances
                if (OrazcaLances.under(lances, x, z, 1)) {
                    continue;
                }
                // great mesas keep a rectangle around the centre free
                boolean pavilion = OrazcaMesas.great(plan.i(), plan.j())
                        && Math.abs(x - plan.cx()) <= 19 && Math.abs(z - plan.cz()) <= 14;
                if (pavilion) {
                    continue;
                }
                BlockPos at = new BlockPos(x, y0 + 1, z);
                // Only a free spot on top of a DIRT-tagged block is used, so nothing is set on
                // paving or stone, or where a tree placed earlier now stands.
                if (!level.getBlockState(at).isAir()
                        || !level.getBlockState(at.below()).is(BlockTags.DIRT)) {
                    continue;
                }
                long h = OrazcaMesas.hash(x * 3L - 11, z * 5L + 13);
                double u = OrazcaMesas.unit(h, 0);
                // Slot 0 picks the cover: below 0.035 a tree, then moss carpet to 0.30, fern to
                // 0.38, short grass to 0.45, a flower to 0.52, flowering azalea to 0.58, and bare
                // soil above that.
                if (u < 0.035) {
                    // The modulo keeps the index in range even if the unit value reached 1; a
                    // feature missing from the registry places nothing.
                    Identifier id = Identifier.parse(trees[(int) (OrazcaMesas.unit(h, 1) * trees.length) % trees.length]);
                    registry.get(ResourceKey.create(Registries.CONFIGURED_FEATURE, id))
                            .ifPresent(cf -> cf.value().place(level, chunks, random, at));
                } else if (u < 0.30) {
                    level.setBlock(at, s("moss_carpet"), Block.UPDATE_CLIENTS);
                } else if (u < 0.45) {
                    level.setBlock(at, u < 0.38 ? s("fern") : s("short_grass"), Block.UPDATE_CLIENTS);
                } else if (u < 0.52) {
                    String[] flowers = { "blue_orchid", "allium", "azure_bluet",
                            "oxeye_daisy", "cornflower", "lily_of_the_valley" };
                    level.setBlock(at, s(flowers[(int) (OrazcaMesas.unit(h, 2) * flowers.length) % flowers.length]), Block.UPDATE_CLIENTS);
                } else if (u < 0.58) {
                    level.setBlock(at, s("flowering_azalea"), Block.UPDATE_CLIENTS);
                }
            }
        }

        // vine curtains hanging from just outside the crown's rim
        for (int x = Math.max(chunk.minX(), plan.cx() - r0 - ROOF_OUT - 1);
                x <= Math.min(chunk.maxX(), plan.cx() + r0 + ROOF_OUT + 1); x++) {
            for (int z = Math.max(chunk.minZ(), plan.cz() - r0 - ROOF_OUT - 1);
                    z <= Math.min(chunk.maxZ(), plan.cz() + r0 + ROOF_OUT + 1); z++) {
                double off = Math.hypot(x - plan.cx(), z - plan.cz());
                // Only columns within half a block of radius r0 + ROOF_OUT + 1, one block past the
                // crown rim, with hash unit at most 0.25, and owned by this cell.
                if (Math.abs(off - (r0 + ROOF_OUT + 1)) > 0.5
                        || OrazcaMesas.unit(OrazcaMesas.hash(x, z), 3) > 0.25
                        || !OrazcaTiers.owner(x, z, plan.i(), plan.j(), 0)) {
                    continue;
                }
                int hang = 2 + (int) (OrazcaMesas.unit(OrazcaMesas.hash(x + 1, z - 1), 1) * 6);
                // Vines start at the top disc's height beside the crown and run two to seven
                // blocks, limited only by the first non-air block.
                hang(level, chunk, x, z, y0, hang, Integer.MIN_VALUE, vine(towardCentre(x, z)));
            }
        }
    }

    @Override
    public String toString() {
        // Lists the ring radii, e.g. OrazcaRings[10, 20, 30] for a top disc of radius 10 and two
        // rings.
        return "OrazcaRings" + Arrays.toString(plan.rs());
    }
}
