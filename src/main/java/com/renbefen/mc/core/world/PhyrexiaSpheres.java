/*
 * Lays out New Phyrexia: nine spheres stacked SPAN blocks apart from y BASE up, each with a rolling
 * floor cut by trenches, a ceiling hung with teeth (the outermost sphere is open to the sky), drops
 * from every sphere into the one below on hashed cell grids, meetings in 2304-block cells, one
 * landmark site per cell, and the Fair Basilica's works between viaducts 384 blocks apart. Floor,
 * surface and ceiling heights are measured up from a sphere's bottom; everything else is in world
 * blocks. Every method is a pure function of its arguments: static, seed-free hashing over
 * SimplexNoise and ValueNoise, so any chunk can be worked out alone and in any order.
 */
package com.renbefen.mc.core.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The layout of New Phyrexia. The terrain the noise settings build from the outputs is
 * {@link #density}: max(min({@link #layers}, {@link #trench}), {@link #shapes}), made solid where
 * {@link #routeAt} is positive (tower) and cut to air where it is negative (carve). Pure and
 * Minecraft-free.
 */
public final class PhyrexiaSpheres {

    /** The deepest sphere's bottom: nothing lies below it. */
    public static final int BASE = 16;
    /** The height of every sphere, from its bottom to the next one's. */
    public static final int SPAN = 96;
    /** Width of the cells that hold one of each meeting. */
    static final int MEETING_CELL = 2304;
    /** Mean floor and ceiling heights, the floor's relief, and the water line, above a sphere's bottom. */
    static final double FLOOR = 24, RELIEF = 10, CEILING = 84, WATER = 14;
    /** Width of the solid collar standing round a drop's mouth. */
    static final int RIM = 2;
    /** Viaduct spacing, viaduct segment length, works cell, how far a work's template reaches, deck height. */
    static final int VIADUCT = 384, SEGMENT = 48, WORK_CELL = 128, WORK_REACH = 16, DECK = 44;
    /** Template variants of each standing work. */
    static final int VARIANTS = 3;
    private static final long SALT = 4861930217L;

    private PhyrexiaSpheres() {}

    /** The spheres, deepest first: a lower ordinal lies below a higher one. */
    public enum Sphere {
        SEEDCORE, MIRREX, MYCOSYNTH_GARDENS, AUTONOMOUS_FURNACE, DROSS_PITS, SURGICAL_BAY,
        HUNTER_MAZE, FAIR_BASILICA, MONUMENTAL_FACADE;

        public final String id = name().toLowerCase(Locale.ROOT);

        /** The sphere's lowest block. */
        public int bottom() {
            return BASE + SPAN * ordinal();
        }

        /** Open to the sky, with no ceiling: only the outermost sphere. */
        public boolean open() {
            return this == MONUMENTAL_FACADE;
        }

        long salt() {
            return SALT + 31L * ordinal();
        }
    }

    private static final Sphere[] SPHERES = Sphere.values();

    /** The sphere holding a height; heights below the deepest or above the outermost clamp to them. */
    public static Sphere sphereAt(int y) {
        return SPHERES[Math.clamp(Math.floorDiv(y - BASE, SPAN), 0, SPHERES.length - 1)];
    }

    /** The sphere of an id, or null. */
    public static Sphere sphere(String id) {
        for (Sphere s : SPHERES) if (s.id.equals(id)) return s;
        return null;
    }

    // --- surfaces ------------------------------------------------------------

    /** The floor's height above the sphere's bottom, before trenches and seas: about 14 to 34. */
    public static double floor(Sphere s, int x, int z) {
        return FLOOR + RELIEF * (2 * SimplexNoise.fbm(x, z, 96, s.salt()) - 1);
    }

    /** The ceiling's height above the sphere's bottom, about 76 to 92; infinite in an open sphere. */
    public static double ceiling(Sphere s, int x, int z) {
        return s.open() ? Double.POSITIVE_INFINITY : CEILING - 8 * (2 * SimplexNoise.fbm(x, z, 80, s.salt() + 1) - 1);
    }

    /** Height of the ground: the floor less its trench, or a sea's bed where that is lower. */
    public static double surface(Sphere s, int x, int z) {
        double cut = trenchCut(s, x, z), bed = Double.POSITIVE_INFINITY;
        for (Meeting m : MEETINGS) {
            if (m.sphere != s) continue;
            int[] c = meetingCentre(m, Math.floorDiv(x, MEETING_CELL), Math.floorDiv(z, MEETING_CELL));
            double t = Math.hypot(x - c[0], z - c[1]) / m.radius;
            // a sea's bed sinks 10 below the water line at its centre and climbs out of it at its
            // radius; a clearing on land has no trenches inside its radius
            if (m.terrain == Terrain.SEA) bed = WATER - 10 + 10 * t * t;
            else cut *= Math.clamp(t - 1, 0.0, 1.0);
        }
        return Math.min(floor(s, x, z) - cut, bed);
    }

    /** Whether the ground here lies under the sphere's water line. */
    public static boolean wet(Sphere s, int x, int z) {
        return surface(s, x, z) < WATER;
    }

    /** How deep a trench cuts below the floor: up to 12 along the winding mid-line of a noise. */
    static double trenchCut(Sphere s, int x, int z) {
        double ridge = 1 - Math.abs(2 * SimplexNoise.noise(x, z, 180, s.salt() + 2) - 1);
        return ridge < 0.92 ? 0 : 12 * Math.sqrt((ridge - 0.92) / 0.08);
    }

    // --- density outputs -----------------------------------------------------

    /** The spheres' shells: solid below the floor and above the ceiling, in [−1, 1]. */
    public static double layers(int x, int y, int z) {
        Sphere s = sphereAt(y);
        int h = y - s.bottom();
        return Math.clamp(Math.max(floor(s, x, z) - h, h - ceiling(s, x, z)) / 4, -1.0, 1.0);
    }

    /** Negative where trenches and seas cut below the floor, else 1 above the ground band; in [−1, 1]. */
    public static double trench(int x, int y, int z) {
        Sphere s = sphereAt(y);
        int h = y - s.bottom();
        if (h > floor(s, x, z) + 4) return 1;
        return Math.clamp((surface(s, x, z) - h) / 4, -1.0, 1.0);
    }

    /** Teeth hanging up to about 30 blocks from a closed sphere's ceiling: positive inside one, in [−1, 1]. */
    public static double shapes(int x, int y, int z) {
        Sphere s = sphereAt(y);
        if (s.open()) return -1;
        double n = SimplexNoise.fbm(x, z, 14, s.salt() + 3);
        if (n < 0.6) return -1;
        double tip = ceiling(s, x, z) - 120 * (n - 0.6);
        return Math.clamp((y - s.bottom() - tip) / 3, -1.0, 1.0);
    }

    /** The terrain: positive is solid. */
    public static double density(int x, int y, int z) {
        int route = routeAt(x, y, z);
        if (route != 0) return route;
        return Math.max(Math.min(layers(x, y, z), trench(x, y, z)), shapes(x, y, z));
    }

    /**
     * The biomes' depth: 2 at the deepest bottom falling evenly to −2 at the outermost top, so
     * sphere o holds (2 − 4(o+1)/9, 2 − 4o/9].
     */
    public static double depthParameter(int y) {
        return Math.clamp(2 - 4.0 * (y - BASE) / (SPAN * SPHERES.length), -2.0, 2.0);
    }

    // --- surface parts -------------------------------------------------------

    /** What a block belongs to, for the surface rules. */
    public enum Part {
        FLOOR, BED, CEILING, RIM;

        public final String id = name().toLowerCase(Locale.ROOT);
    }

    /** A drop's collar, else the upper half of a closed sphere's space, else a trench's or sea's bed, else the floor. */
    public static Part part(int x, int y, int z) {
        if (routeAt(x, y, z) > 0) return Part.RIM;
        Sphere s = sphereAt(y);
        double floor = floor(s, x, z);
        if (y - s.bottom() > (floor + ceiling(s, x, z)) / 2) return Part.CEILING;
        return surface(s, x, z) < floor - 1 ? Part.BED : Part.FLOOR;
    }

    /** Noise about [−1, 1) that splits a part into variants. */
    public static double variant(int x, int y, int z) {
        return 2 * SimplexNoise.fbm(x + y * 0.7, z - y * 0.7, 24, SALT + 9) - 1;
    }

    // --- routes --------------------------------------------------------------

    /** A drop from the sphere above {@code lower} into it, one per cell; a lacuna is the wide kind. */
    public record Route(Sphere lower, boolean lacuna) {
        /** The shaft's radius. */
        public double radius() {
            return lacuna ? 13.0 : 4.5;
        }

        int cell() {
            return lacuna ? 1536 : 384;
        }

        long salt() {
            return SALT + 101 + 2L * lower.ordinal() + (lacuna ? 1 : 0);
        }

        Sphere upper() {
            return SPHERES[lower.ordinal() + 1];
        }
    }

    /** Every route: a drop and a lacuna under each sphere but the outermost. */
    public static final List<Route> ROUTES = routes();

    private static List<Route> routes() {
        List<Route> out = new ArrayList<>();
        for (int o = 0; o < SPHERES.length - 1; o++) {
            out.add(new Route(SPHERES[o], false));
            out.add(new Route(SPHERES[o], true));
        }
        return List.copyOf(out);
    }

    /** {x, z} of a route's drop in the cell holding a column. */
    public static int[] centre(int route, int x, int z) {
        Route r = ROUTES.get(route);
        return spot(Math.floorDiv(x, r.cell()), Math.floorDiv(z, r.cell()), r.cell(), 48, r.salt());
    }

    /**
     * {top, bottom} of the drop at a centre: the first air over the upper sphere's ground, and the
     * first air over the lower's, below which the drop digs a pool four deep.
     */
    public static int[] routeSpan(Route r, int x, int z) {
        return new int[] {r.upper().bottom() + (int) Math.ceil(surface(r.upper(), x, z)),
                r.lower().bottom() + (int) Math.ceil(surface(r.lower(), x, z))};
    }

    /** 1 in a drop's collar, −1 in its shaft and pool, else 0. */
    public static int routeAt(int x, int y, int z) {
        for (int k = 0; k < ROUTES.size(); k++) {
            Route r = ROUTES.get(k);
            if (y < r.lower().bottom() || y >= r.upper().bottom() + SPAN) continue;
            // drops keep 48 blocks from their cell's edges, so only this cell's can reach here
            int[] c = centre(k, x, z);
            double d = Math.hypot(x - c[0], z - c[1]);
            if (d > r.radius() + RIM) continue;
            int[] span = routeSpan(r, c[0], c[1]);
            if (d <= r.radius()) {
                if (y >= span[1] - 4 && y <= span[0] + 8) return -1;
            } else if (y >= span[0] - 2 && y <= span[0] + 2) {
                return 1;
            }
        }
        return 0;
    }

    /** Whether no drop into or out of a sphere comes within {@code r} of a column. */
    public static boolean clearOfRoutes(Sphere s, int x, int z, double r) {
        for (Route route : ROUTES) {
            if (route.lower() != s && route.upper() != s) continue;
            int[] c = nearest(route, x, z);
            if (Math.hypot(x - c[0], z - c[1]) < r + route.radius() + RIM) return false;
        }
        return true;
    }

    /** {x, y, z}: beside the nearest drop out of a sphere, on its ground; the heart for the seedcore. */
    public static int[] wayDown(Sphere s, int x, int z) {
        if (s == Sphere.SEEDCORE) return heartSeat();
        int[] best = null;
        Route way = null;
        for (Route r : ROUTES) {
            if (r.upper() != s) continue;
            int[] c = nearest(r, x, z);
            if (best == null || Math.hypot(x - c[0], z - c[1]) < Math.hypot(x - best[0], z - best[1])) {
                best = c;
                way = r;
            }
        }
        int sx = best[0] + (int) Math.ceil(way.radius()) + RIM + 3;
        return new int[] {sx, s.bottom() + (int) Math.ceil(surface(s, sx, best[1])), best[1]};
    }

    /** {x, y, z}: the heart of New Phyrexia, on the seedcore's ground under its axis. */
    public static int[] heartSeat() {
        Sphere s = Sphere.SEEDCORE;
        return new int[] {0, s.bottom() + (int) Math.ceil(surface(s, 0, 0)), 0};
    }

    private static int[] nearest(Route r, int x, int z) {
        int[] best = null;
        int ci = Math.floorDiv(x, r.cell()), cj = Math.floorDiv(z, r.cell());
        for (int i = ci - 1; i <= ci + 1; i++) {
            for (int j = cj - 1; j <= cj + 1; j++) {
                int[] c = spot(i, j, r.cell(), 48, r.salt());
                if (best == null || Math.hypot(x - c[0], z - c[1]) < Math.hypot(x - best[0], z - best[1])) best = c;
            }
        }
        return best;
    }

    /** A hashed {x, z} inside cell (i, j), at least {@code margin} from its edges. */
    private static int[] spot(int i, int j, int cell, int margin, long salt) {
        long h = ValueNoise.hash(i, j, salt);
        return new int[] {i * cell + margin + (int) (ValueNoise.unit(h, 0) * (cell - 2 * margin)),
                j * cell + margin + (int) (ValueNoise.unit(h, 1) * (cell - 2 * margin))};
    }

    // --- meetings ------------------------------------------------------------

    public enum Terrain { LAND, SEA }

    /** A gathering ground, one in each 2304-block cell, round a hashed centre. */
    public enum Meeting {
        BAY("bay", Sphere.SURGICAL_BAY, Terrain.SEA, 192),
        CLEARING("clearing", Sphere.HUNTER_MAZE, Terrain.LAND, 96);

        public final String id;
        public final Sphere sphere;
        public final Terrain terrain;
        /** The sea's or clearing's radius. */
        public final int radius;

        Meeting(String id, Sphere sphere, Terrain terrain, int radius) {
            this.id = id;
            this.sphere = sphere;
            this.terrain = terrain;
            this.radius = radius;
        }

        /** The number the meeting density output gives inside it, in (0, 1]. */
        public double code() {
            return (ordinal() + 1.0) / MEETINGS.length;
        }
    }

    private static final Meeting[] MEETINGS = Meeting.values();

    /** The meeting covering a block, or null. */
    public static Meeting meetingAt(int x, int y, int z) {
        Sphere s = sphereAt(y);
        for (Meeting m : MEETINGS) {
            if (m.sphere != s) continue;
            int[] c = meetingCentre(m, Math.floorDiv(x, MEETING_CELL), Math.floorDiv(z, MEETING_CELL));
            if (Math.hypot(x - c[0], z - c[1]) < m.radius) return m;
        }
        return null;
    }

    private static int[] meetingCentre(Meeting m, int cellX, int cellZ) {
        // twice the radius plus 64 from the cell's edges: the shore and every site stay inside
        return spot(cellX, cellZ, MEETING_CELL, 2 * m.radius + 64, SALT + 201 + m.ordinal());
    }

    /** {x, z} of the four sites {@code distance} beyond a meeting's edge, east, south, west and north, from a hashed one. */
    public static int[][] meetingSites(Meeting m, int cellX, int cellZ, int distance) {
        int[] c = meetingCentre(m, cellX, cellZ);
        int d = m.radius + distance;
        int[][] around = {{c[0] + d, c[1]}, {c[0], c[1] + d}, {c[0] - d, c[1]}, {c[0], c[1] - d}};
        int first = (int) (ValueNoise.hash(cellX, cellZ, SALT + 211 + m.ordinal()) & 3);
        int[][] out = new int[4][];
        for (int i = 0; i < 4; i++) out[i] = around[(first + i) & 3];
        return out;
    }

    /** The first of a cell's meeting sites. */
    public static int[] meetingSite(Meeting m, int cellX, int cellZ, int distance) {
        return meetingSites(m, cellX, cellZ, distance)[0];
    }

    /** How many of a cell's sites are used: hashed in min..max. */
    public static int meetingCount(Meeting m, int cellX, int cellZ, int min, int max) {
        double u = ValueNoise.unit(ValueNoise.hash(cellX, cellZ, SALT + 221 + m.ordinal()), 0);
        return min + (int) (u * (max - min + 1));
    }

    /** Whether a site lies off its meeting's centre along X, so its shore runs along Z. */
    public static boolean siteAlongX(Meeting m, int cellX, int cellZ, int[] site) {
        return site[1] == meetingCentre(m, cellX, cellZ)[1];
    }

    // --- landmarks -----------------------------------------------------------

    /** Each sphere's landmark, under the sphere's id: at most one site per cell. */
    public static final class Landmark {
        public final String id;
        /** Cell width in blocks, a multiple of 16. */
        public final int cell;
        public final Sphere sphere;
        /** How far the landmark reaches round its site. */
        public final double reach;

        private Landmark(Sphere sphere) {
            this.id = sphere.id;
            this.cell = 1536;
            this.sphere = sphere;
            this.reach = 48;
        }

        private static final List<Landmark> ALL =
                Arrays.stream(SPHERES).map(Landmark::new).toList();

        public static Landmark of(String id) {
            return ALL.stream().filter(l -> l.id.equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no landmark " + id));
        }
    }

    /** {x, z} of a cell's landmark site, or null where that would touch a drop. */
    public static int[] site(Landmark l, int cellX, int cellZ) {
        int[] at = spot(cellX, cellZ, l.cell, (int) Math.ceil(l.reach) + 16, SALT + 301 + l.sphere.ordinal());
        return clearOfRoutes(l.sphere, at[0], at[1], l.reach) ? at : null;
    }

    // --- the Fair Basilica ----------------------------------------------------

    /**
     * A Basilica work: kind is column, viaduct_x, viaduct_z, stalk or spire; floor is the ground
     * (the deck for viaducts) and vault the ceiling, as world heights; quarter is a quarter-turn count.
     */
    public record Work(String kind, int x, int z, int variant, int floor, int vault, int quarter) {}

    /**
     * The works whose templates may reach into a box: viaduct segments SEGMENT long on the lines
     * 384 apart (a viaduct_x starts at its x and spans z ± 11 about its line; a viaduct_z likewise
     * on z), and in each 128-block cell off the lines, nine times in ten, a column, stalk or spire
     * clear of the drops.
     */
    public static Iterable<Work> basilicaWorks(int minX, int minZ, int maxX, int maxZ) {
        Sphere s = Sphere.FAIR_BASILICA;
        int deck = s.bottom() + DECK;
        List<Work> out = new ArrayList<>();
        for (int lz = Math.ceilDiv(minZ - 11, VIADUCT) * VIADUCT; lz <= maxZ + 11; lz += VIADUCT)
            for (int x = Math.floorDiv(minX, SEGMENT) * SEGMENT; x <= maxX; x += SEGMENT)
                out.add(new Work("viaduct_x", x, lz, 0, deck, deck, 0));
        for (int lx = Math.ceilDiv(minX - 11, VIADUCT) * VIADUCT; lx <= maxX + 11; lx += VIADUCT)
            for (int z = Math.floorDiv(minZ, SEGMENT) * SEGMENT; z <= maxZ; z += SEGMENT)
                out.add(new Work("viaduct_z", lx, z, 0, deck, deck, 0));
        for (int i = Math.floorDiv(minX - WORK_REACH, WORK_CELL); i <= Math.floorDiv(maxX + WORK_REACH, WORK_CELL); i++) {
            for (int j = Math.floorDiv(minZ - WORK_REACH, WORK_CELL); j <= Math.floorDiv(maxZ + WORK_REACH, WORK_CELL); j++) {
                long h = ValueNoise.hash(i, j, s.salt() + 5);
                double roll = ValueNoise.unit(h, 2);
                // 32 from the cell's edges keeps every work off the viaducts (11 + its reach)
                int[] at = spot(i, j, WORK_CELL, 32, s.salt() + 6);
                int x = at[0], z = at[1];
                if (roll >= 0.9 || x < minX - WORK_REACH || x > maxX + WORK_REACH
                        || z < minZ - WORK_REACH || z > maxZ + WORK_REACH
                        || !clearOfRoutes(s, x, z, WORK_REACH)) continue;
                out.add(new Work(roll < 0.5 ? "column" : roll < 0.75 ? "stalk" : "spire", x, z,
                        (int) (ValueNoise.unit(h, 0) * VARIANTS),
                        s.bottom() + (int) Math.ceil(surface(s, x, z)),
                        s.bottom() + (int) Math.floor(ceiling(s, x, z)), (int) (h >>> 62)));
            }
        }
        return out;
    }

    /** Whether no Basilica work reaches into a box. */
    public static boolean clearOfWorks(int minX, int minZ, int maxX, int maxZ) {
        return !basilicaWorks(minX, minZ, maxX, maxZ).iterator().hasNext();
    }
}
