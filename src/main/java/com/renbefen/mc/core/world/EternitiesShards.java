/*
 * Builds floating-island terrain as a signed density field. A Field fixes columns of cell blocks,
 * vertical layers of layer blocks and a y band; shard hashes each cell into at most one Shard, and
 * density takes the highest shardDensity over the 3×3 cells around the block in its own layer,
 * starting from −1 so empty space reads as void. Every value comes from the hash in unit, so
 * results depend only on coordinates and the field's salt.
 */
package com.renbefen.mc.core.world;

/**
 * The Eternities' broken world: land shards hanging in the void, with a home
 * island anchored near (0, 100, 0). Density is a world field: each cell of a
 * coarse 3D grid maybe holds a shard (seeded presence + position + radius),
 * and density(x,y,z) is distance math against every shard near the point —
 * signed, because space isn't full of land.
 *
 * <p>Pure and Minecraft-free.
 */
public final class EternitiesShards {

    private EternitiesShards() {}

    /** One shape field: how a band of the world breaks into shards. */
    public record Field(int cell, int layer, int low, int high, double chance,
                        double minR, double maxR, int homeY, double homeR, int salt) {}

    /** The Eternities: shards from y=24 to y=216. */
    public static final Field ETERNITIES =
            new Field(40, 64, 24, 216, 0.34, 3.0, 12.0, 100, 14.0, 0);

    /** Serra's Realm: larger, sparser shards from y=40 to y=200. */
    public static final Field SERRA =
            new Field(64, 80, 40, 200, 0.30, 6.0, 18.0, 100, 16.0, 7);

    /** The field for a declared shape id; unknown ids fall back to the Eternities. */
    public static Field field(String shape) {
        // Any other shape, null included, gets ETERNITIES, since equals is called on the literal.
        return "serra".equals(shape) ? SERRA : ETERNITIES;
    }

    // Eternities-field convenience mirrors.
    public static final int CELL = ETERNITIES.cell();
    public static final int LAYER = ETERNITIES.layer();
    public static final int LOW = ETERNITIES.low();
    public static final int HIGH = ETERNITIES.high();

    /** Home-island anchor height, block coords. */
    public static final int HOME_Y = ETERNITIES.homeY();

    /** One shard: center plus how far it rises/hangs above/below. */
    record Shard(double x, double y, double z, double r, double top, double depth) {}

    /**
     * The shard seeded in a grid cell, or null. The home cell always holds the
     * floating island at the anchor; the rest is plain salted hashing.
     */
    static Shard shard(Field f, int cx, int cy, int cz) {
        // For the Eternities the home cell is cy = floorDiv(100, 64) = 1; it is checked before the
        // band and chance tests, so the home island is always present.
        if (cx == 0 && cz == 0 && cy == Math.floorDiv(f.homeY(), f.layer())) {
            return new Shard(0.5, f.homeY(), 0.5, f.homeR(), 4, f.homeR() * 0.9);
        }
        // Outside the band: cells there hold nothing.
        double y0 = cy * (double) f.layer();
        // With layer 64 and band 24..216 the Eternities keep cy 0 to 3; cy 4 starts at 256.
        if (y0 + f.layer() <= f.low() || y0 >= f.high()) return null;
        // A shard appears when the hashed unit is at most chance, so roughly 34% of Eternities
        // cells hold one.
        if (unit(cx, cy, cz, 11 + f.salt()) > f.chance()) return null;
        // r² distribution: many small shards, a few large ones.
        double u = unit(cx, cy, cz, 23 + f.salt());
        // Example: u = 0.5 gives r = 3 + 9 × 0.25 = 5.25.
        double r = f.minR() + (f.maxR() - f.minR()) * u * u;
        // Center stays in the middle 40% of the cell, so the nine-cell scan at
        // read time sees every contributor.
        double x = cx * (double) f.cell() + f.cell() * (0.3 + 0.4 * unit(cx, cy, cz, 37 + f.salt()));
        // The center stays at least 30% of a cell (12 blocks for cell 40) from each edge, so a rim
        // of up to about 17.6 blocks can spill into a neighbour cell but never two cells away.
        double z = cz * (double) f.cell() + f.cell() * (0.3 + 0.4 * unit(cx, cy, cz, 41 + f.salt()));
        // Hang in the middle of its layer.
        double margin = f.layer() * 0.3;
        double y = y0 + margin + (f.layer() - 2 * margin) * unit(cx, cy, cz, 53 + f.salt());
        // Near the band edges the center can still fall outside low..high, e.g. cy 0 puts y
        // between 19.2 and 44.8, so such shards are dropped.
        if (y < f.low() || y > f.high()) return null;
        // Every shard hangs: a short rise on top, then a tapering root of earth.
        double top = 1 + r * (0.2 + 0.25 * unit(cx, cy, cz, 67 + f.salt()));
        // For both fields top and depth stay under the layer margin (at most 6.4 and 15.6 against
        // 19.2 for the Eternities), so a shard never reaches outside its own layer and density
        // needs to scan only cy.
        double depth = r * (0.7 + 0.6 * unit(cx, cy, cz, 71 + f.salt()));
        return new Shard(x, y, z, r, top, depth);
    }

    /**
     * Land-ness at a block, for the Eternities: > 0 rock, < 0 void, clamped to
     * [-1,1]. Cheap to call per block — it consults the nine cells around the point.
     */
    public static double density(int x, int y, int z) {
        return density(ETERNITIES, x, y, z);
    }

    /** Land-ness at a block under a given shape field. */
    public static double density(Field f, int x, int y, int z) {
        int cx = Math.floorDiv(x, f.cell());
        int cz = Math.floorDiv(z, f.cell());
        int cy = Math.floorDiv(y, f.layer());
        double best = -1;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                Shard s = shard(f, cx + dx, cy, cz + dz);
                if (s != null) best = Math.max(best, shardDensity(s, x, y, z));
            }
        return best;
    }

    /** Signed distance-ish density against one shard: a body, a rise, a root. */
    static double shardDensity(Shard s, int x, int y, int z) {
        // Offsets are taken from the block center, hence the + 0.5.
        double dx = x + 0.5 - s.x(), dz = z + 0.5 - s.z();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Noisy ground plan: angular harmonics plus value noise on the boundary.
        double angle = Math.atan2(dz, dx);
        // The two harmonics vary the rim by up to ±34% with angle, phase-shifted by the shard's
        // position, and the noise adds up to ±1.5 blocks.
        double rim = s.r() * (1 + 0.22 * Math.sin(angle * 3 + s.x() * 0.1)
                + 0.12 * Math.sin(angle * 7 + s.z() * 0.1))
                + 1.5 * noise(x / 4.0, z / 4.0, (int) s.y());
        double dy = y + 0.5 - s.y();
        double allowed;
        // Above the center the outline shrinks like an ellipse, e.g. dy = top/2 allows 0.866 ×
        // rim; below it tapers as (1 − t)^1.6 to a point at depth.
        if (dy >= 0) {
            if (dy > s.top()) return -1; // above the top: void.
            double t = dy / s.top();
            allowed = rim * Math.sqrt(1 - t * t);
        } else {
            double t = -dy / s.depth();
            if (t > 1) return -1; // below the root: void.
            allowed = rim * Math.pow(1 - t, 1.6);
        }
        // Positive inside the boundary, negative outside, over a two-block band.
        return Math.clamp((allowed - d) / 2, -1, 1);
    }

    /** Deterministic [0,1] from integer coordinates + a salt (no java.util.Random
     * in the hot path — this runs per block per shard). */
    static double unit(int x, int y, int z, int salt) {
        // Mixes coordinates and salt with fixed multipliers and xor-shifts, then keeps the low 24
        // bits as a value in [0,1] inclusive.
        long n = x * 374761393L + y * 1103515245L + z * 668265263L + salt * 974711L + 1442695040888963407L;
        n = (n ^ (n >>> 13)) * 1274126177L;
        n = n ^ (n >>> 16);
        return (n & 0xFFFFFFL) / 16777215.0;
    }

    /**
     * Smooth [-1,1] noise for the shard boundary: bilinear over a hashed lattice.
     * The seed is per shard, so every y in a shard's span sees the same noise
     * function and the boundary is continuous bottom to top.
     */
    static double noise(double x, double z, int seed) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        // The seed goes into the y slot of unit with salt 5 fixed, so all shards with the same
        // integer y share one boundary noise.
        double a = unit(x0, seed, z0, 5) * 2 - 1, b = unit(x0 + 1, seed, z0, 5) * 2 - 1;
        double c = unit(x0, seed, z0 + 1, 5) * 2 - 1, e = unit(x0 + 1, seed, z0 + 1, 5) * 2 - 1;
        // Plain bilinear blend with no fade: continuous, with slope changes along lattice lines.
        double top = a + (b - a) * fx, bottom = c + (e - c) * fx;
        return top + (bottom - top) * fz;
    }
}
