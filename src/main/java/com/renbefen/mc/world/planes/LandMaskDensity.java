/*
 * Turns a greyscale plane map into a density that rises from sea to land. compute fetches the
 * decoded map through mask, which loads it once per id with load and caches a failure as an empty
 * array. It then samples the map bilinearly with sample, smoothsteps the result and adds the
 * fallback density scaled by detail. An empty map sends every call straight to the fallback.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.world.PlaneMap;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Density from a painted plane map: bright pixels give {@code land}, dark pixels {@code sea},
 * smoothstepped in between, with the fallback density added on top at {@code detail} strength.
 * Without a map the fallback is used as it is.
 */
public record LandMaskDensity(Identifier map, int blocksPerPixel, double land, double sea,
                              int fadePixels, double detail, DensityFunction fallback) implements DensityFunction {
    /**
     * blocks_per_pixel is 1 to 4096, fade_pixels is 1 to 512 with a default of 16, and detail
     * defaults to 0.25.
     */
    public static final MapCodec<LandMaskDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("map").forGetter(LandMaskDensity::map),
            Codec.intRange(1, 4096).fieldOf("blocks_per_pixel").forGetter(LandMaskDensity::blocksPerPixel),
            Codec.DOUBLE.fieldOf("land").forGetter(LandMaskDensity::land),
            Codec.DOUBLE.fieldOf("sea").forGetter(LandMaskDensity::sea),
            Codec.intRange(1, 512).optionalFieldOf("fade_pixels", 16).forGetter(LandMaskDensity::fadePixels),
            Codec.DOUBLE.optionalFieldOf("detail", 0.25).forGetter(LandMaskDensity::detail),
            DensityFunction.CODEC.fieldOf("fallback").forGetter(LandMaskDensity::fallback)
    ).apply(i, LandMaskDensity::new));

    public static final KeyDispatchDataCodec<LandMaskDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    /**
     * Per-map cache shared by all instances; a failed load stores EMPTY, so the error is logged
     * once per map rather than on every sample.
     */
    private static final Map<Identifier, float[][]> MASKS = new ConcurrentHashMap<>();
    private static final float[][] EMPTY = new float[0][0];

    /** The decoded map, or an empty one (so {@link #compute} answers the fallback) if it is
     * missing or unreadable. */
    static float[][] mask(Identifier id) {
        return MASKS.computeIfAbsent(id, LandMaskDensity::load);
    }

    private static float[][] load(Identifier id) {
        // An id ns:name reads /data/ns/plane_maps/name.png from the class path.
        String path = "/data/" + id.getNamespace() + "/plane_maps/" + id.getPath() + ".png";
        try (InputStream in = LandMaskDensity.class.getResourceAsStream(path)) {
            if (in == null) {
                RenbefenMod.LOGGER.error("Plane map {} not found ({}); that plane generates without its preset continents", id, path);
                return EMPTY;
            }
            BufferedImage img = ImageIO.read(in);
            // Rows are z and columns are x, so pixels are indexed as out[z][x].
            float[][] out = new float[img.getHeight()][img.getWidth()];
            for (int z = 0; z < img.getHeight(); z++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int rgb = img.getRGB(x, z);
                    // Brightness is the plain mean of red, green and blue: white gives 1, black
                    // gives 0 and pure red 255/765 ≈ 0.33; the alpha byte is ignored.
                    out[z][x] = ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 765f;
                }
            }
            return out;
        } catch (Exception e) {
            // Any failure while reading, including an image ImageIO cannot decode, ends in EMPTY.
            RenbefenMod.LOGGER.error("Couldn't read plane map {}: {}", id, e.toString());
            return EMPTY;
        }
    }

    /** Bilinear luminance in 0..1 for continuous world coordinates, mirrored at the seams;
     * -1 without a map. */
    public static double sample(float[][] pixels, int blocksPerPixel, double x, double z) {
        if (pixels.length == 0) return -1;
        int h = pixels.length;
        int w = pixels[0].length;
        // Centres the map on world 0: with width 512 and 16 blocks per pixel, x = 0 gives u =
        // 255.5, halfway between pixels 255 and 256, because the -0.5 puts each pixel's value at
        // its centre.
        double u = PlaneMap.reflect(x / blocksPerPixel + w / 2.0 - 0.5, w);
        double v = PlaneMap.reflect(z / blocksPerPixel + h / 2.0 - 0.5, h);
        int x0 = (int) Math.floor(u);
        int z0 = (int) Math.floor(v);
        // Clamping keeps the right and lower neighbour inside the array at the last column or row.
        int x1 = Math.min(w - 1, x0 + 1);
        int z1 = Math.min(h - 1, z0 + 1);
        double fu = u - x0;
        double fv = v - z0;
        double a = pixels[z0][x0] + (pixels[z0][x1] - pixels[z0][x0]) * fu;
        double b = pixels[z1][x0] + (pixels[z1][x1] - pixels[z1][x0]) * fu;
        // Interpolates along x on both rows, then between the two rows along z.
        return a + (b - a) * fv;
    }

    /** 0 at the map's edge and beyond, ramping to 1 over {@code fadePixels} pixels inward. */
    static double inside(float[][] pixels, int blocksPerPixel, int fadePixels, double x, double z) {
        if (pixels.length == 0) return 0;
        // Unlike sample there is no half-pixel shift, so edge is the distance in pixels to the
        // map's outer border.
        double u = x / blocksPerPixel + pixels[0].length / 2.0;
        double v = z / blocksPerPixel + pixels.length / 2.0;
        double edge = Math.min(Math.min(u, pixels[0].length - u), Math.min(v, pixels.length - v));
        // For example fadePixels 16 and a point 8 pixels in gives 0.5; points outside the map have
        // a negative edge and give 0.
        return Math.clamp(edge / fadePixels, 0, 1);
    }

    @Override
    public double compute(FunctionContext ctx) {
        float[][] pixels = mask(map);
        // Without a map the fallback is returned at full strength rather than scaled by detail.
        if (pixels.length == 0) return fallback.compute(ctx);
        // Smoothstep the luminance between sea and land, then add the fallback as detail.
        double landness = sample(pixels, blocksPerPixel, ctx.blockX(), ctx.blockZ());
        // Smoothstep keeps both ends and flattens the slope there: 0.5 stays 0.5 and 0.25 becomes
        // 0.15625, which with land 1 and sea -1 gives -0.6875.
        double s = landness * landness * (3 - 2 * landness);
        // A detail of zero skips evaluating the fallback entirely.
        return sea + (land - sea) * s
                + (detail == 0 ? 0 : detail * fallback.compute(ctx));
    }

    @Override
    public void fillArray(double[] output, ContextProvider context) {
        context.fillAllDirectly(output, this);
    }

    @Override
    public DensityFunction mapChildren(Visitor visitor) {
        // fallback is the only child density.
        return new LandMaskDensity(map, blocksPerPixel, land, sea, fadePixels, detail, visitor.apply(fallback));
    }

    @Override
    public double minValue() {
        // The lower of sea and land plus the smallest detail term is combined with the fallback's
        // own minimum, since without a map compute returns the fallback alone.
        double d = detail == 0 ? 0 : Math.min(detail * fallback.minValue(), detail * fallback.maxValue());
        return Math.min(Math.min(sea, land) + d, fallback.minValue());
    }

    @Override
    public double maxValue() {
        // Takes the upper bound the same way, from the higher of sea and land plus the largest
        // detail term and the fallback's own maximum.
        double d = detail == 0 ? 0 : Math.max(detail * fallback.minValue(), detail * fallback.maxValue());
        return Math.max(Math.max(sea, land) + d, fallback.maxValue());
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
