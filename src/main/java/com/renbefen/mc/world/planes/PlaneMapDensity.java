/*
 * Turns an image bundled in the mod jar into a density function over x and z, so plane terrain or
 * climate can be drawn as a map. Each identifier's PNG is loaded once into a shared cache of ARGB
 * pixel rows. PlaneMap.read picks the channel at the block's pixel, and compute() multiplies the
 * result by scale. A map that is missing or unreadable is cached as empty, and compute() then
 * delegates to the fallback function. The reported bounds also cover the fallback.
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
 * Samples a channel of a plane map, a PNG under {@code /data/<namespace>/plane_maps/} in the
 * mod jar, with one pixel covering {@code blocks_per_pixel} blocks, times {@code scale}.
 * Falls back to {@code fallback} when the map is missing or unreadable.
 */
public record PlaneMapDensity(
    Identifier map,
    PlaneMap.Channel channel,
    int blocksPerPixel,
    int fadePixels,
    double scale,
    DensityFunction fallback
) implements DensityFunction {
    private static final Codec<PlaneMap.Channel> CHANNEL_CODEC =
            Codec.STRING.xmap(PlaneMap.Channel::fromId, PlaneMap.Channel::id);

    /**
     * Codec limits: blocks_per_pixel 1 to 4096, fade_pixels 0 to 512 defaulting to 24, scale
     * defaulting to 1.0; map, channel and fallback are required.
     */
    public static final MapCodec<PlaneMapDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Identifier.CODEC.fieldOf("map").forGetter(PlaneMapDensity::map),
        CHANNEL_CODEC.fieldOf("channel").forGetter(PlaneMapDensity::channel),
        Codec.intRange(1, 4096).fieldOf("blocks_per_pixel").forGetter(PlaneMapDensity::blocksPerPixel),
        Codec.intRange(0, 512).optionalFieldOf("fade_pixels", 24).forGetter(PlaneMapDensity::fadePixels),
        Codec.DOUBLE.optionalFieldOf("scale", 1.0).forGetter(PlaneMapDensity::scale),
        DensityFunction.CODEC.fieldOf("fallback").forGetter(PlaneMapDensity::fallback)
    ).apply(i, PlaneMapDensity::new));

    public static final KeyDispatchDataCodec<PlaneMapDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    /**
     * Shared across every instance; a failed load is cached as EMPTY too, so a broken map is
     * reported once and never retried.
     */
    private static final Map<Identifier, int[][]> MAPS = new ConcurrentHashMap<>();
    // an empty map marks one that couldn't be loaded
    private static final int[][] EMPTY = new int[0][0];

    private static int[][] load(Identifier id) {
        // For an id ns:foo this resolves to /data/ns/plane_maps/foo.png on the classpath.
        String path = "/data/" + id.getNamespace() + "/plane_maps/" + id.getPath() + ".png";
        try (InputStream in = PlaneMapDensity.class.getResourceAsStream(path)) {
            if (in == null) {
                RenbefenMod.LOGGER.error("Plane climate map {} not found ({})", id, path);
                return EMPTY;
            }
            // ImageIO.read returns null for a format it cannot read; the NullPointerException that
            // follows is caught below and yields EMPTY.
            BufferedImage image = ImageIO.read(in);
            // Rows are indexed by z and columns by x, each holding the packed ARGB value from
            // getRGB.
            int[][] pixels = new int[image.getHeight()][image.getWidth()];
            for (int z = 0; z < image.getHeight(); z++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    pixels[z][x] = image.getRGB(x, z);
                }
            }
            return pixels;
        } catch (Exception e) {
            RenbefenMod.LOGGER.error("Couldn't read plane climate map {}: {}", id, e.toString());
            return EMPTY;
        }
    }

    private static int[][] pixels(Identifier id) {
        // computeIfAbsent makes concurrent first calls for one id share a single load.
        return MAPS.computeIfAbsent(id, PlaneMapDensity::load);
    }

    /** The raw channel value under a point, or NaN when the map is unavailable. */
    public static double sample(Identifier map, PlaneMap.Channel channel, int blocksPerPixel, int x, int z) {
        int[][] image = pixels(map);
        // Unlike compute(), this is neither multiplied by scale nor backed by the fallback.
        return image.length == 0 ? Double.NaN : PlaneMap.read(image, channel, blocksPerPixel, x, z);
    }

    @Override
    public double compute(FunctionContext context) {
        int[][] image = pixels(map);
        if (image.length == 0) return fallback.compute(context);
        return PlaneMap.read(image, channel, blocksPerPixel, context.blockX(), context.blockZ()) * scale;
    }

    @Override
    public void fillArray(double[] array, ContextProvider provider) {
        provider.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapChildren(Visitor visitor) {
        // Only the fallback can hold child functions, so it alone is passed to the visitor; the
        // map settings are carried over unchanged.
        return new PlaneMapDensity(map, channel, blocksPerPixel, fadePixels, scale, visitor.apply(fallback));
    }

    @Override
    public double minValue() {
        // Example: scale 0.5 with a fallback minimum of −2 gives −2; a negative scale is also
        // covered by taking its absolute value.
        return Math.min(-Math.abs(scale), fallback.minValue());
    }

    @Override
    public double maxValue() {
        return Math.max(Math.abs(scale), fallback.maxValue());
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
