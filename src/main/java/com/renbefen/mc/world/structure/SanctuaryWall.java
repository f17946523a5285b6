/*
 * Builds a thick stone ring, or an arc of one, around a centre column, with towers, crystal spires
 * and gates on the world axes, as one structure piece. A shaped radius from Shape.at drives every
 * stage: profile() samples terrain along it before construction, the constructor sizes the
 * bounding box from its worst-case reach, and postProcess sorts each column of the current chunk
 * into tower, wall, gate or nothing against it. The height profile is passed in, cloned and saved
 * to NBT with the spec and shape, so every chunk reads the same tops and the wall meets itself
 * across chunk borders.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.WallProfile;
import com.renbefen.mc.registry.ModStructures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * A ring (or arc) of crenellated wall around a centre, with towers crowned by
 * crystal spires and a gate on each of the four world axes.
 */
public final class SanctuaryWall extends StructurePiece implements PieceBeardifierModifier {

    /** Materials and proportions of the wall. The stone list is picked from by position. */
    public record Spec(
            List<BlockState> stone,
            BlockState trim,      // battlements
            BlockState crystal,   // the spire at each tower's crown
            BlockState glow,      // the little heart inside it
            int height,           // wall height above the ground, in blocks
            int towerEvery,       // ~one tower per this many blocks of wall
            int margin) {

        /**
         * Data-driven specs need one to eight stone states; height defaults to 9 within 4..24,
         * tower_every to 40 within 16..96, margin to 8 within 0..32.
         */
        public static final Codec<Spec> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.listOf(1, 8).fieldOf("stone").forGetter(Spec::stone),
                BlockState.CODEC.fieldOf("trim").forGetter(Spec::trim),
                BlockState.CODEC.fieldOf("crystal").forGetter(Spec::crystal),
                BlockState.CODEC.fieldOf("glow").forGetter(Spec::glow),
                Codec.intRange(4, 24).optionalFieldOf("height", 9).forGetter(Spec::height),
                Codec.intRange(16, 96).optionalFieldOf("tower_every", 40).forGetter(Spec::towerEvery),
                Codec.intRange(0, 32).optionalFieldOf("margin", 8).forGetter(Spec::margin)
        ).apply(i, Spec::new));
    }

    /**
     * Deformation of the ring: an elliptical stretch along {@code facing} and a
     * seeded wobble of low harmonics. {@link #ROUND} is the plain circle.
     */
    public record Shape(double stretch, double facing, double wobble, long seed) {

        /**
         * With all four values zero, at() returns 1 for every bearing and most() returns 1, so the
         * ring is a plain circle of the given radius.
         */
        public static final Shape ROUND = new Shape(0.0, 0.0, 0.0, 0L);

        /** Radius at this bearing, in fractions of the centerline radius. */
        public double at(double a) {
            // Harmonics 2 to 4, each with a phase drawn from the seed.
            var bumps = 0.0;
            // Each term is a sine divided by 3, so the three together stay within [-1, 1], which
            // is what most() relies on.
            for (var k = 2; k <= 4; k++) {
                // The unsigned shift keeps the top 53 bits and the multiply scales them into [0,
                // 1), so the phase depends only on seed and k and the same seed always redraws the
                // same outline.
                var phase = ((seed * 0x9E3779B97F4A7C15L + k * 0xC2B2AE3D27D4EB4FL) >>> 11) * 0x1.0p-53;
                bumps += Math.sin(k * a + phase * 2 * Math.PI) / 3;
            }
            // With stretch 0.2, facing 0 and no wobble, bearing 0 gives 1.2 and bearing pi/2 gives
            // 0.8, an ellipse whose long axis lies along facing.
            return (1 + stretch * Math.cos(2 * (a - facing))) * (1 + wobble * bumps);
        }

        /** Worst case over all bearings — what the box must hold. */
        public double most() {
            // A true bound only when stretch and wobble are non-negative, since the cosine and the
            // bumps never exceed 1 in magnitude; stretch 0.2 and wobble 0.1 give 1.32, so radius
            // 40 reaches ceil(52.8) = 53.
            return (1 + stretch) * (1 + wobble);
        }
    }

    /** Wall thickness, tower radius, tower rise over the wall, gate half-width and gate height, in blocks. */
    static final int THICK = 3;
    /**
     * The literal 4 added to the reach in box and postProcess equals this value, so the three must
     * change together.
     */
    static final int TOWER = 4;
    static final int TOWER_RISE = 6;
    static final int GATE = 3;
    /**
     * The gate is cut from ground+1 up to ground+6 at its middle, and one block lower where the
     * column lies more than 2 blocks from the axis.
     */
    static final int GATE_HIGH = 6;

    /** The widest centerline radius a wall may be given. */
    public static final int MAX_RADIUS = 112;

    /** Spacing of the profile samples along the centerline, in blocks. */
    static final double STEP = 2.0;

    private final int x, z, radius;
    private final Spec spec;
    /**
     * Compared directly against atan2 results in postProcess, so only bearings inside [-pi, pi]
     * have any effect.
     */
    private final double from, to;  // radians, the arc this wall stands on; [-pi, pi] is the ring
    /**
     * Indexed through stretch(), so any non-empty length works; an empty array makes postProcess
     * fall back to ground plus the spec height.
     */
    private final int[] profile;     // centerline top-block Y at evenly spaced azimuths
    private final Shape shape;       // see Shape

    /** A full ring of the given shape. */
    public SanctuaryWall(int x, int z, int radius, int baseY, Spec spec, int[] profile, Shape shape) {
        // Spans exactly -pi..pi, which box() recognises as a full ring and bounds with a square.
        this(x, z, radius, baseY, spec, -Math.PI, Math.PI, profile, shape);
    }

    /** An arc of wall: from..to radians, measured as {@code atan2(dz, dx)} from the axis. */
    public SanctuaryWall(int x, int z, int radius, int baseY, Spec spec, double from, double to, int[] profile) {
        this(x, z, radius, baseY, spec, from, to, profile, Shape.ROUND);
    }

    /** The box is sized for the shape's outermost reach. */
    public SanctuaryWall(int x, int z, int radius, int baseY, Spec spec,
                         double from, double to, int[] profile, Shape shape) {
        // The box is sized from the shaped reach, not the bare radius, so a stretched or wobbled
        // ring still fits the box the chunk generator uses to decide which chunks call
        // postProcess.
        super(ModStructures.SANCTUARY_WALL.get(), 0,
                box(x, z, (int) Math.ceil(radius * shape.most()), baseY, from, to, profile));
        this.x = x;
        this.z = z;
        this.radius = radius;
        this.spec = spec;
        this.from = from;
        this.to = to;
        // Cloned so later writes to the caller's array cannot change tops after the box was sized
        // from them.
        this.profile = profile.clone();
        this.shape = shape;
    }

    /** Centerline tops over the local terrain at evenly spaced bearings. */
    public static int[] profile(Structure.GenerationContext ctx, int x, int z, int radius, Spec spec) {
        return profile(ctx, x, z, radius, spec, Shape.ROUND);
    }

    public static int[] profile(Structure.GenerationContext ctx, int x, int z, int radius, Spec spec, Shape shape) {
        // The sample count follows the shaped reach, so wider shapes get proportionally more
        // samples around the ring.
        var n = samples((int) Math.ceil(radius * shape.most()));
        var ground = new int[n];
        for (var i = 0; i < n; i++) {
            var a = bearing(i, n);
            // Sample the middle of the wall's thickness.
            var r = radius * shape.at(a) + 1.5;
            // Heights are read at the block containing the sampled point, one below the first
            // value Templates.heights returns.
            ground[i] = Templates.heights(ctx, (int) Math.floor(x + r * Math.cos(a)),
                    (int) Math.floor(z + r * Math.sin(a)))[0] - 1;
        }
        // The raw ground samples and the spec height are handed to WallProfile.of, whose result is
        // what postProcess reads as tops.
        return WallProfile.of(ground, spec.height());
    }

    /** Number of profile samples around the ring: one per STEP blocks, at least 32. */
    static int samples(int radius) {
        // Radius 48 gives round(2*pi*49.5/2) = 156 samples; tiny radii still get 32 so the profile
        // never becomes too coarse.
        return Math.max(32, (int) Math.round(2 * Math.PI * (radius + 1.5) / STEP));
    }

    /** Bearing of sample {@code i}, at the middle of its slice. */
    static double bearing(int i, int samples) {
        // For 32 samples, sample 0 sits at -pi + pi/32, the middle of the first slice rather than
        // its edge.
        return -Math.PI + (i + 0.5) * 2 * Math.PI / samples;
    }

    /** Profile slot carrying this bearing's height — the inverse of the shift above. */
    static int stretch(double a, int n) {
        // The inverse of bearing(): -pi + pi/32 with n = 32 floors to slot 0, and floorMod wraps a
        // bearing of exactly pi back to slot 0.
        return Math.floorMod((int) Math.floor((a + Math.PI) / (2 * Math.PI) * n), n);
    }

    static BoundingBox box(int x, int z, int radius, int baseY, double from, double to, int[] profile) {
        // Without a profile the vertical range is a fixed window around baseY.
        var low = baseY - 40;
        var high = baseY + 80;
        if (profile.length > 0) {
            // Extends 60 below the lowest top so the footing, filled from 4 below the sea bed,
            // stays inside the box.
            low = Math.min(low, Arrays.stream(profile).min().getAsInt() - 60);
            // The extra 10 above the tower rise leaves room for the battlement block and a spire
            // of up to 7 blocks.
            high = Math.max(high, Arrays.stream(profile).max().getAsInt() + TOWER_RISE + 10);
        }
        // Horizontal reach: the ring plus tower radius, wall thickness and one block.
        var r = radius + 4 + THICK + 1;
        // The tolerance lets a span computed as pi - (-pi) count as a full ring despite rounding.
        if (to - from >= 2 * Math.PI - 1e-9) return new BoundingBox(x - r, low, z - r, x + r, high, z + r);

        // An arc is tighter than the disc: its extremes lie at its end bearings
        // or at the quadrantal bearings inside it.
        var minX = Double.MAX_VALUE;
        var minZ = Double.MAX_VALUE;
        var maxX = -Double.MAX_VALUE;
        var maxZ = -Double.MAX_VALUE;
        // For the arc 0..pi/2 no quadrantal bearing lies strictly inside, so only the two ends are
        // sampled; with radius 48 the box spans roughly x..x+56 and z..z+56 before padding.
        List<Double> bearings = new ArrayList<>(List.of(from, to));
        // q from -4 to 4 covers every multiple of pi/2 in [-2pi, 2pi]; the ends are excluded here
        // because they are already in the list.
        for (var q = -4; q <= 4; q++) if (q * Math.PI / 2 > from && q * Math.PI / 2 < to)
            bearings.add(q * Math.PI / 2);
        // Each bearing is tried at the centre and the outer reach r, since a shaped ring may be
        // pulled inward anywhere between them and either can set an extreme.
        for (var a : bearings) for (var s : new double[]{0, r}) { // centre and outer extent
            minX = Math.min(minX, x + s * Math.cos(a)); maxX = Math.max(maxX, x + s * Math.cos(a));
            minZ = Math.min(minZ, z + s * Math.sin(a)); maxZ = Math.max(maxZ, z + s * Math.sin(a));
        }
        var pad = 8;
        return new BoundingBox((int) Math.floor(minX) - pad, low, (int) Math.floor(minZ) - pad,
                (int) Math.ceil(maxX) + pad, high, (int) Math.ceil(maxZ) + pad);
    }

    /**
     * Reads back the keys written by addAdditionalSaveData; each absent key falls back to the same
     * default the codec or public constructors use.
     */
    public SanctuaryWall(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(ModStructures.SANCTUARY_WALL.get(), tag);
        this.x = tag.getIntOr("x", 0);
        this.z = tag.getIntOr("z", 0);
        this.radius = tag.getIntOr("radius", 48);
        var lookup = ctx.registryAccess().lookupOrThrow(Registries.BLOCK);
        List<BlockState> stone = new ArrayList<>();
        // Entries that are not compounds are skipped, and an empty list falls back to stone bricks
        // so stone() never takes floorMod by a size of zero.
        for (var e : tag.getListOrEmpty("stone"))
            if (e instanceof CompoundTag c) stone.add(NbtUtils.readBlockState(lookup, c));
        if (stone.isEmpty()) stone.add(Blocks.STONE_BRICKS.defaultBlockState());
        this.spec = new Spec(stone,
                NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("trim")),
                NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("crystal")),
                NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("glow")),
                tag.getIntOr("height", 9),
                tag.getIntOr("tower_every", 40),
                tag.getIntOr("margin", 8));
        this.from = tag.getDoubleOr("from", -Math.PI);
        this.to = tag.getDoubleOr("to", Math.PI);
        // A missing profile yields an empty array, which postProcess treats as ground plus height.
        this.profile = tag.getIntArray("profile").orElse(new int[0]);
        // Missing shape keys give all zeros, the same outline as Shape.ROUND.
        this.shape = new Shape(tag.getDoubleOr("stretch", 0.0), tag.getDoubleOr("facing", 0.0),
                tag.getDoubleOr("wobble", 0.0), tag.getLongOr("shape_seed", 0L));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // Every key written here must match one read by the NBT constructor, or a reloaded piece
        // will regenerate with defaults.
        tag.putInt("x", x);
        tag.putInt("z", z);
        tag.putInt("radius", radius);
        var stone = new ListTag();
        for (var s : spec.stone()) stone.add(NbtUtils.writeBlockState(s));
        tag.put("stone", stone);
        tag.put("trim", NbtUtils.writeBlockState(spec.trim()));
        tag.put("crystal", NbtUtils.writeBlockState(spec.crystal()));
        tag.put("glow", NbtUtils.writeBlockState(spec.glow()));
        tag.putInt("height", spec.height());
        tag.putInt("tower_every", spec.towerEvery());
        tag.putInt("margin", spec.margin());
        tag.putDouble("from", from);
        tag.putDouble("to", to);
        tag.putIntArray("profile", profile);
        tag.putDouble("stretch", shape.stretch());
        tag.putDouble("facing", shape.facing());
        tag.putDouble("wobble", shape.wobble());
        tag.putLong("shape_seed", shape.seed());
    }

    /**
     * The whole bounding box is reported to the beardifier with no terrain adjustment and no
     * ground offset.
     */
    @Override public BoundingBox getBeardifierBox() { return boundingBox; }
    @Override public TerrainAdjustment getTerrainAdjustment() { return TerrainAdjustment.NONE; }
    @Override public int getGroundLevelDelta() { return 0; }

    /** Tower azimuths: a multiple of four, evenly spaced and offset half a step from the axes. */
    private double[] towers() {
        // Radius 48 with tower_every 40 gives round(7.54) = 8 towers; radius 20 gives round(3.14)
        // = 3, which rounds down to 0 and is lifted to the minimum of 4.
        var n = Math.max(4,
                (int) Math.round(2 * Math.PI * radius * (1 + shape.stretch() / 2) / spec.towerEvery()) / 4 * 4);
        var out = new double[n];
        // The half-step offset puts towers at pi/8, 3pi/8 and so on for 8 towers, so with a
        // multiple of four no tower ever lands on an axis where a gate is cut.
        for (var k = 0; k < n; k++) out[k] = k * 2 * Math.PI / n + Math.PI / n;
        return out;
    }

    /** Side material varies by position, not by random stream. */
    private BlockState stone(int bx, int by, int bz) {
        // A pure function of the block position, so a block chosen in one pass is chosen again in
        // any other, whatever the random source.
        var h = bx * 3129871L ^ bz * 116129781L ^ (long) by * 0x9E3779B97F4A7C15L;
        h = h * h * 42317861L + h * 11L;
        // Dropping the low 16 bits before floorMod uses the better-mixed high bits and keeps the
        // index non-negative.
        return spec.stone().get(Math.floorMod(h >> 16, spec.stone().size()));
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos reference) {
        var towers = towers();
        var h = spec.height();
        var p = new BlockPos.MutableBlockPos();
        // Same horizontal reach as the constructor's box, so the scan never leaves the area the
        // box promises.
        var reach = (int) Math.ceil(radius * shape.most()) + 4 + THICK + 1;

        // The square is clipped to the chunk being generated, so each pass writes only its own
        // chunk's columns.
        for (var bx = Math.max(chunk.minX(), x - reach); bx <= Math.min(chunk.maxX(), x + reach); bx++)
            for (var bz = Math.max(chunk.minZ(), z - reach); bz <= Math.min(chunk.maxZ(), z + reach); bz++) {
                // Distances and bearings are taken from the column's centre, not its corner.
                var dx = bx + 0.5 - x;
                var dz = bz + 0.5 - z;
                var r = Math.hypot(dx, dz);
                var a = Math.atan2(dz, dx);

                // Columns outside the arc are dropped before any tower search; for a full ring
                // nothing is dropped.
                if (a < from || a >= to) continue;
                // Nearest tower, each sited on the shaped ring at its own bearing.
                var towerDist = Double.MAX_VALUE;
                var towerAt = 0.0;
                for (var t : towers) {
                    // Tower centres sit at the band's middle, 1.5 outside the shaped ring at their
                    // own bearing, matching where profile() sampled.
                    var tr = radius * shape.at(t) + 1.5;
                    var d = Math.hypot(dx - Math.cos(t) * tr, dz - Math.sin(t) * tr);
                    if (d < towerDist) { towerDist = d; towerAt = t; }
                }

                var tower = towerDist <= TOWER;
                // The wall is a band THICK blocks wide outside the shaped ring.
                var ring = radius * shape.at(a);
                // The band starts at the shaped ring and runs THICK blocks outward, so the ring
                // radius is its inner face.
                var wall = r >= ring && r < ring + THICK;
                if (!tower && !wall) continue;

                var ground = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, bx, bz) - 1;
                // The footing starts from the lower of land surface and sea floor, so walls
                // crossing water stand on the bed.
                var bed = Math.min(ground, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz) - 1);
                // IEEEremainder gives the angle to the nearest axis in [-pi/4, pi/4]; multiplied
                // by r it is the arc distance, e.g. r = 50 and a = 0.05 give 2.5 blocks, inside a
                // gate.
                var fromQuarter = Math.abs(Math.IEEEremainder(a, Math.PI / 2)) * r; // world axes
                var gate = wall && !tower && fromQuarter <= GATE;

                // A tower column reads the profile at its tower's bearing, so the whole tower
                // shares one top, raised by TOWER_RISE.
                var top = (profile.length > 0 ? profile[stretch(tower ? towerAt : a, profile.length)]
                        : ground + h) + (tower ? TOWER_RISE : 0);

                // Fill from below the sea bed up to the top.
                for (var y = bed - 4; y <= top; y++) {
                    // The gate opening, a block lower at its edges.
                    var opening = gate && y > ground && y <= ground + GATE_HIGH - (fromQuarter > 2 ? 1 : 0);
                    // The opening is air only above ground; the footing below it is still filled
                    // with stone so the gate has a floor.
                    level.setBlock(p.set(bx, y, bz),
                            opening ? Blocks.AIR.defaultBlockState() : stone(bx, y, bz), Block.UPDATE_CLIENTS);
                }

                // Battlements on the wall's outer row and around each tower's rim.
                var outer = wall && r >= ring + THICK - 1;
                // Tower rims take columns more than 2.8 blocks from the centre; wall battlements
                // take only the outermost of the three rows.
                if (tower ? towerDist > TOWER - 1.2 : outer) {
                    // Alternating merlons along the wall; towers get a full rim.
                    var step = (int) Math.floor((a + Math.PI) * (radius + THICK) / STEP);
                    // step counts two-block spans along the outer edge, so even spans get a merlon
                    // and odd spans stay open.
                    if ((step & 1) == 0 || tower) level.setBlock(p.set(bx, top + 1, bz), spec.trim(), Block.UPDATE_CLIENTS);
                }

                // A spire height of round(7 - 3d): d = 0.5 gives 6, d = 1.5 gives 3, so the spire
                // peaks at the centre.
                if (tower && towerDist <= 1.6) {
                    // Crystal spire at the tower's centre, with a glowing core.
                    var spire = (int) Math.round(7 - towerDist * 3);
                    // Near the centre all but the top two blocks are glow, capped with crystal; a
                    // spire of 6 has glow from top+1 to top+4.
                    for (var y = top + 1; y <= top + spire; y++)
                        level.setBlock(p.set(bx, y, bz),
                                towerDist < 0.8 && y < top + spire - 1 ? spec.glow() : spec.crystal(),
                                Block.UPDATE_CLIENTS);
                }
            }
    }
}
