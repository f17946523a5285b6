/*
 * Reshapes terrain toward the heights painted in a PNG mask. Each column's mask sample, eased
 * weight, noisy target height and, where needed, existing ground level are computed once and
 * cached per thread. Ground levels come from a search on the wrapped function at the corners of
 * 4x4 cells and are interpolated between them. compute then either blends a height value or builds
 * a density ramp around the blended surface. Masks and their scales live in static maps shared
 * across instances, so they can be sampled by id alone.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.world.GroundSearch;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * Blends the terrain toward a target height read from a PNG mask: the mask's alpha
 * weights the blend and its red channel gives the height.
 *
 * <p>Weight zero leaves the plain terrain; weight one is the flattened plateau.
 * With {@code surface_height} the wrapped function is treated as a height value
 * rather than a density.
 */
public record FlattenDensity(DensityFunction argument, Identifier map, int blocksPerPixel, boolean surfaceHeight)
        implements DensityFunction {
    public static final MapCodec<FlattenDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.CODEC.fieldOf("argument").forGetter(FlattenDensity::argument),
            Identifier.CODEC.fieldOf("map").forGetter(FlattenDensity::map),
            Codec.intRange(1, 4096).fieldOf("blocks_per_pixel").forGetter(FlattenDensity::blocksPerPixel),
            Codec.BOOL.optionalFieldOf("surface_height", false).forGetter(FlattenDensity::surfaceHeight)
    ).apply(i, FlattenDensity::new));

    public static final KeyDispatchDataCodec<FlattenDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    /**
     * Each mask is loaded once per id and kept for good. A missing or unreadable image is cached
     * as EMPTY too, so it is not retried.
     */
    private static final Map<Identifier, int[][]> MASKS = new ConcurrentHashMap<>();

    /** The scale each map was last built with, so other code can sample a map by its id alone. */
    private static final Map<Identifier, Integer> SCALES = new ConcurrentHashMap<>();

    public FlattenDensity {
        // Every construction, including the copies made by mapChildren, records this map's scale.
        // When instances disagree, the last one built wins.
        SCALES.put(map, blocksPerPixel);
    }

    /** The mask weight of a map at a global block position. */
    static double levelled(Identifier map, int x, int z) {
        // If no instance has been built for the map yet, a scale of 16 blocks per pixel is
        // assumed.
        return sample(mask(map), SCALES.getOrDefault(map, 16), x, z)[0];
    }

    /** Both the weight and the height of a map's mask at a global block position. */
    static double[] levelledAt(Identifier map, int x, int z) {
        return sample(mask(map), SCALES.getOrDefault(map, 16), x, z);
    }

    private static final int[][] EMPTY = new int[0][0];

    static int[][] mask(Identifier id) {
        return MASKS.computeIfAbsent(id, FlattenDensity::load);
    }

    private static int[][] load(Identifier id) {
        // For example, the id ns:foo is looked up on the classpath at /data/ns/plane_maps/foo.png.
        String path = "/data/" + id.getNamespace() + "/plane_maps/" + id.getPath() + ".png";
        try (InputStream in = FlattenDensity.class.getResourceAsStream(path)) {
            if (in == null) {
                return EMPTY;
            }
            BufferedImage image = ImageIO.read(in);
            int[][] px = new int[image.getHeight()][image.getWidth()];
            for (int z = 0; z < image.getHeight(); z++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // Stored row by row (z first, then x) as packed ARGB ints.
                    px[z][x] = image.getRGB(x, z);
                }
            }
            return px;
        } catch (Exception e) {
            RenbefenMod.LOGGER.error("Couldn't read flatten mask {}: {}", id, e.toString());
            return EMPTY;
        }
    }

    /** {Bilinear alpha, alpha-weighted average red channel} under a point. */
    static double[] sample(int[][] m, int blocksPerPixel, int x, int z) {
        // The image is centred on the world origin.
        if (m.length == 0) {
            return new double[]{0.0, 0.0};
        }
        int h = m.length;
        int w = m[0].length;
        // This maps blocks to pixel centres. With w=256 and 16 blocks per pixel, x=0 gives
        // u=127.5, halfway between the two middle pixels. Points past the outermost pixel centres
        // get a zero weight.
        double u = x / (double) blocksPerPixel + w / 2.0 - 0.5;
        double v = z / (double) blocksPerPixel + h / 2.0 - 0.5;
        if (u < 0 || v < 0 || u > w - 1 || v > h - 1) {
            return new double[]{0.0, 0.0};
        }
        int x0 = (int) Math.floor(u);
        int z0 = (int) Math.floor(v);
        // The clamp only matters when u is exactly w-1, where fu is 0, so the repeated corner has
        // no weight.
        int x1 = Math.min(w - 1, x0 + 1);
        int z1 = Math.min(h - 1, z0 + 1);
        double fu = u - x0;
        double fv = v - z0;
        double weight = 0;
        double height = 0;
        double wsum = 0;
        int[][] corners = {{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}};
        double[] f = {(1 - fu) * (1 - fv), fu * (1 - fv), (1 - fu) * fv, fu * fv};
        for (int c = 0; c < 4; c++) {
            int argb = m[corners[c][1]][corners[c][0]];
            // The unsigned shift keeps alpha between 0 and 255, even when the top bit is set.
            double a = (argb >>> 24) / 255.0;
            weight += a * f[c];
            // Only pixels with some alpha contribute to the height.
            if (a > 0) {
                height += ((argb >> 16) & 0xFF) * a * f[c];
                wsum += a * f[c];
            }
        }
        // Worked example: two corners weighted 0.5 each, one with alpha 1 and red 100, the other
        // with alpha 0 and red 200. This gives a weight of 0.5 and a height of 100, because the
        // transparent pixel's red is ignored.
        return new double[]{weight, wsum > 0 ? height / wsum : 0.0};
    }

    // Low-amplitude noise that rolls the flattened tops.
    private static final ImprovedNoise ROLL = new ImprovedNoise(new LegacyRandomSource(8_041_445L));

    /** How far above and below the target height the ground search reaches. */
    static final int REACH = 192;

    static final int STEP = 8;

    /** The target height: the mask height plus a little noise. */
    static double height(double base, int x, int z) {
        // Two octaves, with amplitudes 2.4 and 0.9 at scales of 72 and 26 blocks. The second is
        // sampled at y=11 so that it does not follow the first.
        return base
                + 2.4 * ROLL.noise(x / 72.0, 0, z / 72.0)
                + 0.9 * ROLL.noise(x / 26.0, 11, z / 26.0);
    }

    /** Smoothstep, so coasts don't meet the sea at a crease. */
    static double ease(double alpha) {
        double a = Math.clamp(alpha, 0, 1);
        // Smoothstep example: 0.5 stays 0.5, while 0.25 becomes 0.0625*2.5 = 0.15625. The slope is
        // zero at both ends.
        return a * a * (3 - 2 * a);
    }

    // Per-thread cache of column results keyed by position; each slot holds three values:
    // the eased weight, the target height and the ground level under it.
    private static final ThreadLocal<long[]> KEYS = ThreadLocal.withInitial(() -> {
        // 512 keys are 256 columns for each of the two modes. COLUMNS has 1536 = 512*3 entries,
        // one triple per slot.
        long[] k = new long[512];
        Arrays.fill(k, Long.MIN_VALUE);
        return k;
    });

    private static final ThreadLocal<double[]> COLUMNS = ThreadLocal.withInitial(() -> new double[1536]);

    private double[] column(int x, int z, double[] out) {
        int kind = surfaceHeight ? 256 : 0; // the two modes get their own slots
        int slot = (x & 15) | (z & 15) << 4 | kind;
        // The key leaves out the mode; the slot offset of 256 keeps the two modes apart instead.
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL) ^ ((long) map.hashCode() << 20) ^ blocksPerPixel;
        long[] keys = KEYS.get();
        double[] cols = COLUMNS.get();
        if (keys[slot] != key) {
            double[] s = sample(mask(map), blocksPerPixel, x, z);
            double e = ease(s[0]);
            // No target height where the mask is empty.
            double h = s[0] <= 0 ? 0.0 : height(s[1], x, z);
            cols[3 * slot] = e;
            cols[3 * slot + 1] = h;
            // The ground search is costly, so it runs only where the blend is partial and in
            // density mode. At e=1 the blended top equals h, and at e=0 compute returns early.
            cols[3 * slot + 2] = e > 0 && e < 1 && !surfaceHeight ? land(x, z, h) : h;
            keys[slot] = key;
        }
        out[0] = cols[3 * slot];
        out[1] = cols[3 * slot + 1];
        out[2] = cols[3 * slot + 2];
        return out;
    }

    /** Vertical band size passed to the ground search. */
    private static final int LAND_BAND = 8;

    /** The terrain's ground level, interpolated bilinearly between the corners of the 4x4 cell. */
    private double land(int x, int z, double h) {
        // The cell corners lie on multiples of 4. For example, x=-3 gives x0=-4 and fx=0.25.
        int x0 = x & ~3;
        int z0 = z & ~3;
        double fx = (x - x0) / 4.0;
        double fz = (z - z0) / 4.0;
        double a = corner(x0, z0, h);
        double b = corner(x0 + 4, z0, h);
        double c = corner(x0, z0 + 4, h);
        double d = corner(x0 + 4, z0 + 4, h);
        return (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + d * fx) * fz;
    }

    private static final ThreadLocal<long[]> CORNER_KEYS = ThreadLocal.withInitial(() -> {
        long[] k = new long[64];
        Arrays.fill(k, Long.MIN_VALUE);
        return k;
    });

    private static final ThreadLocal<double[]> CORNERS = ThreadLocal.withInitial(() -> new double[64]);

    private double corner(int x, int z, double h) {
        // An 8x8 ring of corner slots covers corners 4 blocks apart, a 32x32-block area.
        int slot = ((x >> 2) & 7) | ((z >> 2) & 7) << 3;
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL) ^ ((long) map.hashCode() << 20);
        long[] keys = CORNER_KEYS.get();
        double[] corners = CORNERS.get();
        if (keys[slot] != key) {
            corners[slot] = ground(x, z, h);
            keys[slot] = key;
        }
        return corners[slot];
    }

    /** Searches for the terrain's solid ground within REACH of the target height. */
    private double ground(int x, int z, double h) {
        // Density above zero counts as solid. The search runs from REACH above h down to REACH
        // below it, with LAND_BAND as its band size.
        return GroundSearch.ground(
                y -> argument.compute(new SinglePointContext(x, y, z)) > 0,
                (int) Math.ceil(h) + REACH, (int) Math.floor(h) - REACH, LAND_BAND);
    }

    // Reused output buffer, one per thread.
    private static final ThreadLocal<double[]> OUT = ThreadLocal.withInitial(() -> new double[3]);

    @Override
    public double compute(FunctionContext ctx) {
        double d = argument.compute(ctx);
        // OUT is overwritten by the next column call on this thread, so its values are read out
        // straight away.
        double[] s = column(ctx.blockX(), ctx.blockZ(), OUT.get());
        double e = s[0];
        if (e <= 0) {
            return d;
        }
        double h = s[1];
        if (surfaceHeight) {
            // Blend the height toward the target; a lower target is reached at twice the rate.
            double blend = d + (h - d) * e;
            // Example: terrain 80, target 60, e=0.25 gives blend 75 and eager 70, so 70 is
            // returned. With a target of 100 they are 85 and 90, so 85. Lowering is therefore
            // reached twice as fast as raising.
            double eager = d + (h - d) * Math.min(1.0, 2.0 * e);
            return Math.min(blend, eager);
        }
        // Density mode: a four-block ramp around the surface blended from the ground toward the target.
        double y = ctx.blockY();
        double land = s[2];
        double top = land + (h - land) * e;
        // The ramp is centred half a block under top and spans four blocks each way. With top=64,
        // y=62 gives 0.375, y=63.5 gives 0, and y=68 or above gives -1.
        double ramp = Math.clamp((top - y - 0.5) / 4.0, -1.0, 1.0);
        // From one block under the lower of the two surfaces upward, only the ramp counts, so the
        // terrain above that line is replaced.
        if (y >= Math.min(land, top) - 1) {
            return ramp;
        }
        // Below both surfaces, fade the sharpened terrain toward solid by the mask weight.
        double terrain = Math.clamp(d * 8.0, -1.0, 1.0);
        // At e=1 this gives 1, fully solid. At small e the sharpened terrain mostly shows through.
        return terrain + (1 - terrain) * e;
    }

    @Override
    public void fillArray(double[] array, ContextProvider provider) {
        provider.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapChildren(Visitor visitor) {
        return new FlattenDensity(visitor.apply(argument), map, blocksPerPixel, surfaceHeight);
    }

    @Override
    public double minValue() {
        // In height mode the output is assumed to lie between 0 and 255; in density mode the ramp
        // spans -1 to 1.
        return surfaceHeight ? Math.min(0, argument.minValue()) : Math.min(-1.0, argument.minValue());
    }

    @Override
    public double maxValue() {
        return surfaceHeight ? Math.max(255, argument.maxValue()) : Math.max(1.0, argument.maxValue());
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
