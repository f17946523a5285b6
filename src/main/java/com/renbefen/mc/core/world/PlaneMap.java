/*
 * Samples climate values for a block from an RGB map image. read centers the world on the image,
 * converts block coordinates to texel coordinates, mirrors them into range with reflect and
 * decodes the channel byte via Channel.value; elevation is blended bilinearly, while temperature
 * and humidity take the nearest pixel after wander shifts the coordinates.
 */
package com.renbefen.mc.core.world;

/**
 * Map-driven climate for the overworld: temperature, humidity and elevation
 * read from the channels of an RGB image. The image is treated as a periodic
 * signal: reflect-folded coordinates mirror it at every edge, so the whole
 * world is covered without hard borders. Temperature and humidity read in
 * [-1,1], elevation in [0,1]. Minecraft-free.
 */
public final class PlaneMap {

    private PlaneMap() {
    }

    /** Wander amplitude in texels: the seams glide a little instead of
     * running along straight lines. */
    static final double WANDER = 1.1;

    /** One climate channel, packed into an RGB pixel. */
    public enum Channel {
        TEMPERATURE("temperature", 16),
        HUMIDITY("humidity", 8),
        ELEVATION("elevation", 0);

        private final String id;
        private final int shift;

        Channel(String id, int shift) {
            this.id = id;
            this.shift = shift;
        }

        public String id() {
            return id;
        }

        /** The channel at a packed pixel: [-1,1] heat/wet, [0,1] elevation. */
        public double value(int rgb) {
            // Shift 16, 8 or 0 picks the red, green or blue byte.
            int value = (rgb >> shift) & 0xff;
            // Example: byte 255 reads as 1.0 in every channel; byte 0 reads as −1 for heat and wet
            // but 0 for elevation.
            return this == ELEVATION ? value / 255.0 : value / 127.5 - 1.0;
        }

        public static Channel fromId(String id) {
            for (Channel channel : values()) {
                if (channel.id.equals(id)) return channel;
            }
            // A null id also ends here, since it never equals a channel id.
            throw new IllegalArgumentException("Unknown plane map channel: " + id);
        }
    }

    /**
     * Periodic reflect-fold of a pixel coordinate into [0, size-1]: 0..size-1
     * across the image, then size-1..0 across its mirror image, period
     * 2(size-1). Returns 0 for images one pixel wide or smaller.
     */
    public static double reflect(double t, int size) {
        int max = size - 1;
        if (max <= 0) return 0;
        double period = 2.0 * max;
        // Floor-based modulo keeps negative t in [0, period): size 5 gives period 8, so t = 6
        // folds to 2 and t = −1 to 1.
        double m = t - Math.floor(t / period) * period;
        return m <= max ? m : period - m;
    }

    /**
     * Read at a block, in channel units. Elevation is sampled bilinearly.
     * Temperature and humidity take the nearest pixel after two salted
     * coherent fields (~40-block scale) tug the sample coordinate off the
     * grid, so the mirror seams do not run along straight lines.
     *
     * @param image          pixel grid ([y][x])
     * @param blocksPerPixel blocks per image pixel
     * @param worldX         block coordinate — the world's center sits at the map's center
     * @param worldZ         block coordinate — the world's center sits at the map's center
     */
    public static double read(int[][] image, Channel channel, int blocksPerPixel, int worldX, int worldZ) {
        int height = image.length;
        // image needs at least one row; its width is taken from row 0.
        int width = image[0].length;
        // Pixel centers sit at integer texel coordinates, so block 0 lands between the two middle
        // pixels of an even-width image.
        double u = worldX / (double) blocksPerPixel + width / 2.0 - 0.5;
        double v = worldZ / (double) blocksPerPixel + height / 2.0 - 0.5;
        // Heat and wet tug with the wander; elevation stays bilinear on the
        // exact map.
        if (channel != Channel.ELEVATION) {
            u += (wander(worldX, worldZ, 20899L) - 0.5) * 2 * WANDER;
            v += (wander(worldX, worldZ, 11415L) - 0.5) * 2 * WANDER;
            // reflect returns at most size − 1, so rounding always yields a valid index.
            int px = (int) Math.round(reflect(u, width));
            int pz = (int) Math.round(reflect(v, height));
            return channel.value(image[pz][px]);
        }
        u = reflect(u, width);
        v = reflect(v, height);
        int x0 = (int) Math.floor(u), z0 = (int) Math.floor(v);
        // At u = size − 1 the neighbour clamps to the same pixel, where fx is 0.
        int x1 = Math.min(width - 1, x0 + 1), z1 = Math.min(height - 1, z0 + 1);
        double fx = u - x0, fz = v - z0;
        double a = channel.value(image[z0][x0]) * (1 - fx) + channel.value(image[z0][x1]) * fx;
        double b = channel.value(image[z1][x0]) * (1 - fx) + channel.value(image[z1][x1]) * fx;
        return a * (1 - fz) + b * fz;
    }

    /**
     * Coherent noise for the seam wander: a 40-block octave for large swells
     * plus an 11-block octave for finer irregularity.
     */
    static double wander(int worldX, int worldZ, long salt) {
        // Two octaves weighted 0.75 and 0.25; the second salt is derived as salt × 31 + 7 so the
        // octaves differ.
        return ValueNoise.noise(worldX, worldZ, 40, salt) * 0.75
                + ValueNoise.noise(worldX, worldZ, 11, salt * 31 + 7) * 0.25;
    }
}
