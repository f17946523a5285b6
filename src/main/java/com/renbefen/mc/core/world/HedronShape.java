package com.renbefen.mc.core.world;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleSupplier;

/**
 * The voxel shape of a hedron: a long double pyramid of diamond cross-section, widest at its
 * middle and tapering to a point at either end, tilted {@code pitch} off the vertical toward
 * {@code yaw}. Bands ring it part way out, glyphs mark its middle, carvings its ends near the
 * tips. Pure and Minecraft-free; voxel offsets are relative to the center.
 */
public final class HedronShape {

    /** A block offset from the center. */
    public record Voxel(int x, int y, int z) {}

    /** What a voxel is made of. */
    public enum Part { TIP, BAND, GLYPH, CARVING, BODY }

    /** The ends beyond this share of the half length are the tips. */
    static final double TIP = 0.75;
    /** Where the band rings the body, as a share of the half length. */
    static final double BAND = 0.4;

    private final double pitch;
    private final Map<Voxel, Part> voxels;

    /**
     * @param radius cross-section half width at the middle
     * @param half   half the length along the axis
     * @param pitch  tilt of the axis off the vertical, radians
     * @param yaw    direction of the tilt around the vertical, radians
     * @param spin   turn of the cross-section about the axis, radians
     */
    public HedronShape(double radius, double half, double pitch, double yaw, double spin) {
        this.pitch = pitch;
        double sp = Math.sin(pitch), cp = Math.cos(pitch), sy = Math.sin(yaw), cy = Math.cos(yaw);
        double[] axis = {sp * cy, cp, sp * sy};
        double[] e1 = {cp * cy, -sp, cp * sy};
        double[] e2 = {-sy, 0, cy};
        double ss = Math.sin(spin), cs = Math.cos(spin);
        int reach = (int) Math.ceil(Math.max(half, radius)) + 1;
        // First pass: which offsets are inside, and where along the axis they sit.
        Map<Voxel, Double> inside = new LinkedHashMap<>();
        for (int y = -reach; y <= reach; y++) {
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    double a = x * axis[0] + y * axis[1] + z * axis[2];
                    double u0 = x * e1[0] + y * e1[1] + z * e1[2], w0 = x * e2[0] + z * e2[2];
                    double u = u0 * cs - w0 * ss, w = u0 * ss + w0 * cs;
                    double t = Math.abs(a) / half;
                    // The half-voxel allowance keeps a one-block spine out to the tips.
                    if (t <= 1 && Math.abs(u) + Math.abs(w) <= radius * (1 - t) + 0.35) {
                        inside.put(new Voxel(x, y, z), t);
                    }
                }
            }
        }
        Map<Voxel, Part> out = new LinkedHashMap<>();
        double bandWidth = 0.6 / half;
        inside.forEach((v, t) -> {
            boolean surface = !inside.containsKey(new Voxel(v.x() + 1, v.y(), v.z()))
                    || !inside.containsKey(new Voxel(v.x() - 1, v.y(), v.z()))
                    || !inside.containsKey(new Voxel(v.x(), v.y() + 1, v.z()))
                    || !inside.containsKey(new Voxel(v.x(), v.y() - 1, v.z()))
                    || !inside.containsKey(new Voxel(v.x(), v.y(), v.z() + 1))
                    || !inside.containsKey(new Voxel(v.x(), v.y(), v.z() - 1));
            Part p;
            if (t > TIP) p = Part.TIP;
            else if (Math.abs(t - BAND) <= bandWidth) p = Part.BAND;
            else if (surface && t < BAND && Math.floorMod(v.x() + v.y() + v.z(), 3) == 0) p = Part.GLYPH;
            else if (surface && t > BAND && Math.floorMod(v.x() - v.y() + v.z(), 2) == 0) p = Part.CARVING;
            else p = Part.BODY;
            out.put(v, p);
        });
        this.voxels = Collections.unmodifiableMap(out);
    }

    /** A hedron of radius between {@code minR} and {@code maxR}; upright half the time, else leaning. */
    public static HedronShape random(DoubleSupplier rnd, double minR, double maxR) {
        double r = minR + rnd.getAsDouble() * (maxR - minR);
        double half = r * (2.3 + rnd.getAsDouble() * 0.4);
        double pitch = rnd.getAsDouble() < 0.5 ? 0.0 : 0.2 + rnd.getAsDouble() * 0.5;
        return new HedronShape(r, half, pitch, rnd.getAsDouble() * Math.PI * 2, 0.0);
    }

    /** A hedron standing on its tip, axis vertical. */
    public static HedronShape upright(double radius, double half) {
        return new HedronShape(radius, half, 0.0, 0.0, 0.0);
    }

    /** The tilt off the vertical; 0 for an upright hedron. */
    public double pitch() {
        return pitch;
    }

    /** How far the shape reaches above its center, in blocks. */
    public int extent() {
        return voxels.keySet().stream().mapToInt(Voxel::y).max().orElse(0);
    }

    /** Every voxel of the shape and its part. */
    public Map<Voxel, Part> voxels() {
        return voxels;
    }

    /** The lowest voxel; among equals, the one nearest the axis. */
    public static Voxel lowest(Map<Voxel, Part> voxels) {
        return voxels.keySet().stream()
                .min(Comparator.comparingInt(Voxel::y).thenComparingInt(v -> Math.abs(v.x()) + Math.abs(v.z())))
                .orElse(new Voxel(0, 0, 0));
    }
}
