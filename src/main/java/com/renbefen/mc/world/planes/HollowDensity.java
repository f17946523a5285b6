/*
 * Computes a density that leaves its argument unchanged except between two noisy surfaces, where
 * it caps the value to open a cavity. compute first passes through heights out of reach of either
 * surface. It then looks up the column's floor, ceiling and nearest pillar in a per-thread cache
 * that columnSlot fills from floorAt, ceilingAt and column. openness turns these into a signed
 * distance, 3D noise roughens it, and the argument is lowered from that distance. The cache, the
 * scratch buffer and the noise for each salt are static and shared by every instance, and each
 * cache slot records the instance that filled it to tell instances apart.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * Carves open space out of the argument density between a noisy floor and a noisy ceiling,
 * with scattered pillars left standing between them.
 * <p>
 * Each horizontal column gets its own floor and ceiling height from low-frequency noise; where
 * the two are far enough apart the density is pulled down towards air, pinched in around
 * seeded pillars.
 */
public record HollowDensity(DensityFunction argument, int floor, int ceiling, double relief,
                            double pillars, int salt) implements DensityFunction {
    /**
     * relief is limited to 0..64 and pillars to 0..1; pillars defaults to 0.3 and salt to 0.
     */
    public static final MapCodec<HollowDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.CODEC.fieldOf("argument").forGetter(HollowDensity::argument),
            Codec.INT.fieldOf("floor").forGetter(HollowDensity::floor),
            Codec.INT.fieldOf("ceiling").forGetter(HollowDensity::ceiling),
            Codec.doubleRange(0, 64).fieldOf("relief").forGetter(HollowDensity::relief),
            Codec.doubleRange(0, 1).optionalFieldOf("pillars", 0.3).forGetter(HollowDensity::pillars),
            Codec.INT.optionalFieldOf("salt", 0).forGetter(HollowDensity::salt)
    ).apply(i, HollowDensity::new));

    public static final KeyDispatchDataCodec<HollowDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    /** Pillar grid spacing in blocks. */
    static final int CELL = 72;
    /**
     * One noise per salt value, shared by all instances and threads; computeIfAbsent creates each
     * one only once.
     */
    private static final Map<Integer, ImprovedNoise> NOISES = new ConcurrentHashMap<>();

    private ImprovedNoise noise() {
        // The seed comes only from a constant and the salt, so the same salt gives the same cavity
        // shapes whatever the world seed.
        return NOISES.computeIfAbsent(salt, s -> new ImprovedNoise(
                new LegacyRandomSource(0x5eed_4011L ^ s)));
    }

    // Floor and ceiling read the noise at different offsets and scales, so their shapes are
    // independent of each other.
    double floorAt(ImprovedNoise perlin, int x, int z) {
        // Two layers are mixed 0.65 to 0.35, and the second noise argument picks a separate slice
        // of the 3D noise for each layer.
        double roll = 0.65 * perlin.noise(x / 110.0, 0, z / 110.0)
                + 0.35 * perlin.noise(x / 32.0, 3, z / 32.0);
        // A separate field raises hills from the floor.
        double hill = Math.max(0, perlin.noise(x / 64.0, 7, z / 64.0) - 0.2);
        // relief scales both the rolling and the hills; hills are added at 3.2 times relief, so
        // they lift the floor.
        return floor + relief * roll + relief * 3.2 * hill;
    }

    double ceilingAt(ImprovedNoise perlin, int x, int z) {
        double roll = 0.6 * perlin.noise(x / 120.0, 11, z / 120.0)
                + 0.3 * perlin.noise(x / 26.0, 13, z / 26.0);
        // Masses hang down: they are subtracted at 4 times relief, which lowers the ceiling.
        double mass = Math.max(0, perlin.noise(x / 40.0, 17, z / 40.0) - 0.2);
        return ceiling + relief * roll - relief * 4.0 * mass;
    }

    /** A seeded hash per cell from the cell's x/z and the salt. */
    static long hash(int cx, int cz, int salt) {
        // Multiplies each input by its own odd constant and xors the products, then mixes high
        // bits down with two xor-shifts and a multiply.
        long h = (long) cx * 0x9E3779B97F4A7C15L
                ^ (long) cz * 0xC2B2AE3D27D4EB4FL
                ^ (long) salt * 0x165667B19E3779F9L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 29);
    }

    /**
     * Writes the planar distance from (x, z) to the nearest pillar into {@code out} and returns
     * it, with no allocation: the surrounding 3×3 grid cells are scanned directly.
     * {@code out[1]} is the winning pillar's radius; a distance of {@code Double.MAX_VALUE}
     * means the cells held no pillars at all.
     */
    double[] column(int x, int z, double[] out) {
        // A scan that finds no pillar leaves these defaults, which openness reads as no pillar.
        out[0] = Double.MAX_VALUE;
        out[1] = 0;
        // floorDiv keeps negative coordinates in the right cell: x = -1 gives cell -1, and x = 100
        // gives cell 1, so cells 0 to 2 are scanned.
        int cx = Math.floorDiv(x, CELL);
        int cz = Math.floorDiv(z, CELL);
        double best = Double.MAX_VALUE;
        for (int i = cx - 1; i <= cx + 1; i++) {
            for (int j = cz - 1; j <= cz + 1; j++) {
                long h = hash(i, j, salt);
                // Bits 40 to 55 give a fraction in [0, 1); with pillars 0.3 about three cells in
                // ten hold a pillar, and pillars 0 gives none.
                if ((h >>> 40 & 0xFFFF) / 65536.0 >= pillars) continue; // no pillar in this cell
                // Centres fall 10 to 62 blocks into the 72-block cell, the low byte giving x and
                // the next byte giving z.
                double px = i * CELL + 10 + (h & 0xFF) / 255.0 * (CELL - 20);
                double pz = j * CELL + 10 + ((h >>> 8) & 0xFF) / 255.0 * (CELL - 20);
                // The third byte sets a radius between 4 and 11 blocks.
                double r = 4 + ((h >>> 16) & 0xFF) / 255.0 * 7;
                double d = Math.hypot(x + 0.5 - px, z + 0.5 - pz);
                // Pillars compete by distance to their edge, not to their centre, so a wider
                // pillar slightly farther away can win; out still records that pillar's centre
                // distance and radius.
                double signed = d - r;
                if (signed < best) {
                    best = signed;
                    out[0] = d;
                    out[1] = r;
                }
            }
        }
        // out is the caller's buffer, and the next call overwrites its contents.
        return out;
    }

    // Per-thread direct-mapped cache of column values: 16×16 slots indexed by the low four bits
    // of x and z, so the columns of one chunk never collide with each other.
    private static final ThreadLocal<long[]> KEYS = ThreadLocal.withInitial(() -> {
        // Long.MIN_VALUE marks an empty slot, so the first lookup in each slot computes its
        // values.
        long[] k = new long[16 * 16];
        Arrays.fill(k, Long.MIN_VALUE);
        return k;
    });
    // [floor, ceiling, pillar distance, pillar radius]
    private static final ThreadLocal<double[]> COLUMNS = ThreadLocal.withInitial(() -> new double[16 * 16 * 4]);
    // The instance whose values each slot holds; an empty slot holds null.
    private static final ThreadLocal<Object[]> OWNERS = ThreadLocal.withInitial(() -> new Object[16 * 16]);
    /**
     * Reused buffer for column, so a cache miss allocates nothing; its two values are copied out
     * at once.
     */
    private static final ThreadLocal<double[]> SCRATCH = ThreadLocal.withInitial(() -> new double[2]);

    private int columnSlot(int x, int z) {
        // For example x = 37, z = -5 gives low bits 5 and 11, so slot 5 | 176 = 181, and its
        // values start at index 724.
        int slot = (x & 0xF) | ((z & 0xF) << 4);
        // The key mixes the column with salt, floor and ceiling.
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL)
                ^ ((long) salt << 20) ^ ((long) floor << 8) ^ ceiling;
        long[] keys = KEYS.get();
        double[] cols = COLUMNS.get();
        Object[] owners = OWNERS.get();
        // A miss recomputes all four values and overwrites whatever column held this slot before.
        if (keys[slot] != key || owners[slot] != this) {
            ImprovedNoise perlin = noise();
            double[] col = column(x, z, SCRATCH.get());
            cols[4 * slot] = floorAt(perlin, x, z);
            cols[4 * slot + 1] = ceilingAt(perlin, x, z);
            cols[4 * slot + 2] = col[0];
            cols[4 * slot + 3] = col[1];
            keys[slot] = key;
            owners[slot] = this;
        }
        // Returns the base index into COLUMNS rather than the values, and compute reads them
        // straight from this thread's array.
        return 4 * slot;
    }

    /**
     * Distance in blocks from y to the nearer of floor and ceiling, reduced near a pillar whose
     * radius is narrowest midway between them and widest at either end. Negative means rock.
     */
    double openness(double fy, double cy, double columnDistance, double columnRadius, int y) {
        // Positive between the surfaces, negative above the ceiling or below the floor.
        double open = Math.min(y - fy, cy - y);
        if (columnDistance < Double.MAX_VALUE && cy > fy) {
            double mid = (fy + cy) / 2;
            // u runs from -1 at the floor through 0 midway to 1 at the ceiling; the max with 1
            // keeps the divisor at least 1 when the surfaces are close.
            double u = Math.clamp((y - mid) / Math.max(1.0, (cy - fy) / 2), -1, 1);
            // The pillar radius is scaled by 0.55 midway and by 1.45 at either surface. With floor
            // 50, ceiling 90 and radius 8, the radius is 4.4 at y 70 and 11.6 at y 50.
            open = Math.min(open, columnDistance - columnRadius * (0.55 + 0.9 * u * u));
        }
        return open;
    }

    @Override
    public double compute(FunctionContext ctx) {
        double d = argument.compute(ctx);
        int y = ctx.blockY();
        // Heights beyond the reach of either surface pass the argument through without looking
        // up the per-column values.
        if (y < floor - relief * 1.2 - 8 || y > ceiling + relief * 1.2 + 8) return d;
        int s = columnSlot(ctx.blockX(), ctx.blockZ());
        // This is the same thread as columnSlot, so this is the array it has just filled.
        double[] cols = COLUMNS.get();
        double fy = cols[s];
        double cy = cols[s + 1];
        if (cy - fy < 3) return d; // too little room between the surfaces

        // Adds 3D noise of amplitude 2.5 to roughen the cavity walls.
        double open = openness(fy, cy, cols[s + 2], cols[s + 3], y)
                + 2.5 * noise().noise(ctx.blockX() / 13.0, y / 11.0, ctx.blockZ() / 13.0);
        // Beyond this, open 5 or more gives -1, open 0 gives 0, and open -3 caps the density at
        // 0.6; the min keeps an argument that is already lower.
        if (open <= -5) return d; // deep in the rock: the argument stays as it is
        // Open space pulls the density down towards -1, scaled over five blocks.
        return Math.min(d, Math.clamp(-open / 5, -1, 1));
    }

    @Override
    public void fillArray(double[] output, ContextProvider context) {
        // Fills each point by calling compute, so neighbouring points in the batch are served from
        // the per-column cache.
        context.fillAllDirectly(output, this);
    }

    @Override
    public DensityFunction mapChildren(Visitor visitor) {
        // argument is the only child density; the numeric settings are copied as they are.
        return new HollowDensity(visitor.apply(argument), floor, ceiling, relief, pillars, salt);
    }

    // Carving can pull the density down to -1 wherever the argument stays higher.
    @Override
    public double minValue() {
        return Math.min(-1, argument.minValue());
    }

    @Override
    public double maxValue() {
        // Carving only ever lowers the argument, so its maximum is unchanged.
        return argument.maxValue();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
