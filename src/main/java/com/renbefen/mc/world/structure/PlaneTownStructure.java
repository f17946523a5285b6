/*
 * Picks a town site at a chunk's middle, lays the whole town out in memory, and hands the finished
 * piece list to the structure system. findGenerationPoint samples the ground, rejects avoided, wet
 * or steep sites, and runs a Layout. The Layout places a middle building, then grows roads either
 * as straight streets with side streets or, when grid is positive, as a breadth-first walk from
 * the middle and outlying squares, and lines the roads with houses. Layout keeps pieces, streets
 * and streetOf appended in step, so a road's index is the same in each list. After placement,
 * afterPlace plants greenery in each chunk and spawns villagers and mages once, beside the first
 * piece.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.registry.ModStructures;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockRotProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

/**
 * Builds a plane's settlement in pieces: a middle building, roads run out
 * from it, and houses placed along both sides of those roads.
 *
 * <p>With a {@code grid} set, roads grow breadth-first from the middle and
 * from a few outlying squares; otherwise a handful of straight streets run
 * out from the middle and throw off side streets.
 */
public final class PlaneTownStructure extends Structure {

    /** Road tiles of worn lane laid past the last kept tile of a street. */
    static final int LANE = 3;

    /** Outlying gathering squares placed around the middle of town. */
    static final int SQUARES_MIN = 4, SQUARES_MAX = 6;

    /** How many tiles a stretch of road tends to run before something interrupts it. */
    static final int STRETCH_MIN = 3, STRETCH_MAX = 7;

    /** Hard ceiling on the number of stretches one town may lay. */
    static final int MAX_STRETCHES = 700;

    /** Tries the infill pass makes to branch new stretches off laid ones. */
    static final int INFILL = 240;

    /** Clearance each side kept between different stretches, so no alley merges. */
    static final int CLEARANCE = 10;

    /** Chance, per tile, that a stretch branches a lane off itself. */
    static final float BRANCH = 0.12F;

    /**
     * Fields of Tail.CODEC are read from the same object as these, not from a nested one. The
     * buildings list is required and must hold 1 to 256 entries; every other field falls back to
     * the default shown when it is absent.
     */
    public static final MapCodec<PlaneTownStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Templates.Entry.CODEC.listOf(1, 256).fieldOf("buildings").forGetter(s -> s.buildings),
            Templates.Entry.CODEC.listOf().optionalFieldOf("centers", List.of()).forGetter(s -> s.centers),
            Roads.CODEC.fieldOf("roads").forGetter(s -> s.roads),
            Codec.intRange(24, 120).optionalFieldOf("radius", 64).forGetter(s -> s.radius),
            Codec.intRange(0, 32).optionalFieldOf("villagers", 6).forGetter(s -> s.villagers),
            Codec.intRange(0, 64).optionalFieldOf("max_slope", 7).forGetter(s -> s.maxSlope),
            Codec.intRange(1, 4).optionalFieldOf("min_streets", 2).forGetter(s -> s.minStreets),
            Codec.intRange(1, 4).optionalFieldOf("max_streets", 4).forGetter(s -> s.maxStreets),
            Codec.BOOL.optionalFieldOf("anchored", false).forGetter(s -> s.anchored),
            Templates.AVOID_CODEC.optionalFieldOf("avoid", List.of()).forGetter(s -> s.avoid),
            Codec.intRange(0, 64).optionalFieldOf("grid", 0).forGetter(s -> s.grid),
            Codec.BOOL.optionalFieldOf("flat", false).forGetter(s -> s.flat),
            Identifier.CODEC.listOf().optionalFieldOf("recolors", List.of())
                    .forGetter(s -> s.recolors),
            Tail.CODEC.forGetter(s -> s.tail)
    ).apply(i, PlaneTownStructure::new));

    /**
     * Set from Templates.installed(buildings) in the constructor, not from the decoded list
     * directly.
     */
    private final List<Templates.Entry> buildings;
    private final List<Templates.Entry> centers;
    private final Roads roads;

    private final int radius;
    private final int villagers;
    private final int maxSlope;
    private final int minStreets;
    private final int maxStreets;
    private final boolean anchored;
    /**
     * Passed with the chunk middle and radius to Templates.avoided; a match rejects the site
     * before any ground is sampled.
     */
    private final List<List<Integer>> avoid;
    /**
     * Only whether this is positive matters in this class: positive selects the grid walk in build
     * and fixed one-block house spacing in lots.
     */
    private final int grid;
    /**
     * A flat town uses a rise of 12, skips the slope test for buildings, sets buildings at the
     * site height and lays roads rigidly one block below it.
     */
    private final boolean flat;
    private final List<Identifier> recolors;
    /**
     * Copied out of tail so plant can read it directly.
     */
    private final Greenery greenery;
    private final Tail tail;

    public PlaneTownStructure(StructureSettings settings, List<Templates.Entry> buildings,
                              List<Templates.Entry> centers, Roads roads, int radius, int villagers,
                              int maxSlope, int minStreets, int maxStreets,
                              boolean anchored, List<List<Integer>> avoid, int grid, boolean flat,
                              List<Identifier> recolors, Tail tail) {
        super(settings);
        this.buildings = Templates.installed(buildings);
        this.centers = centers;
        this.roads = roads;
        this.radius = radius;
        this.villagers = villagers;
        this.maxSlope = maxSlope;
        this.minStreets = minStreets;
        // Clamped so the random bound in build is never below one. For example, min 3 and max 2
        // gives max 3, and nextInt(1) then always yields 3 arms.
        this.maxStreets = Math.max(minStreets, maxStreets);
        this.anchored = anchored;
        this.avoid = avoid;
        this.grid = grid;
        this.flat = flat;
        // List.copyOf makes an unmodifiable copy, so later changes to the decoded list do not
        // reach this town.
        this.recolors = List.copyOf(recolors);
        this.greenery = tail.greenery();
        this.tail = tail;
    }

    /** Every template this town can place. */
    public List<Identifier> templates() {
        // Collects building, centre, square and road-tile templates in that order. A template used
        // in more than one pool appears more than once.
        List<Identifier> all = new ArrayList<>();
        buildings.forEach(b -> all.add(b.template()));
        centers.forEach(c -> all.add(c.template()));
        tail.squares().forEach(c -> all.add(c.template()));
        all.addAll(roads.tiles());
        return all;
    }

    /** The cells whose ground is shared out among towns, nearest cell first. */
    public List<List<Integer>> cells() {
        return tail.cells();
    }

    /** Further optional tunables, each with a default. */
    public record Tail(Greenery greenery, List<List<Integer>> cells, Optional<List<Integer>> bounds,
                       Optional<List<Integer>> clear, List<List<Integer>> clears,
                       List<Templates.Entry> squares) {
        /**
         * Each cell is an [x, z] pair. Bounds is [x, z, radius] with an optional fourth inner
         * radius. Each clear rectangle is [minX, minZ, maxX, maxZ], inclusive, as read by Layout's
         * inside(List, x, z).
         */
        static final MapCodec<Tail> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Greenery.CODEC.optionalFieldOf("greenery", Greenery.NONE).forGetter(Tail::greenery),
                Codec.INT.listOf(2, 2).listOf().optionalFieldOf("cells", List.of()).forGetter(Tail::cells),
                Codec.INT.listOf(3, 4).optionalFieldOf("bounds").forGetter(Tail::bounds),
                Codec.INT.listOf(4, 4).optionalFieldOf("clear").forGetter(Tail::clear),
                Codec.INT.listOf(4, 4).listOf().optionalFieldOf("clears", List.of()).forGetter(Tail::clears),
                Templates.Entry.CODEC.listOf().optionalFieldOf("squares", List.of()).forGetter(Tail::squares)
        ).apply(i, Tail::new));
    }

    /**
     * width is the road's breadth across the street and length is one tile's extent along it.
     * Every stepping loop below advances by length.
     */
    public record Roads(List<Identifier> tiles, int width, int length) {
        public static final Codec<Roads> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.listOf(1, 16).fieldOf("tiles").forGetter(Roads::tiles),
                Codec.intRange(1, 9).optionalFieldOf("width", 3).forGetter(Roads::width),
                Codec.intRange(1, 16).optionalFieldOf("length", 4).forGetter(Roads::length)
        ).apply(i, Roads::new));
    }

    /**
     * Configured features planted on open dirt inside the town once its pieces
     * are placed. Features keep two blocks from any piece; flora may stand
     * right up against them.
     */
    public record Greenery(List<Identifier> features, int perChunk,
                           List<Identifier> flora, int floraPerChunk) {
        /**
         * Empty lists with zero counts make both grow calls in plant return at once.
         */
        public static final Greenery NONE = new Greenery(List.of(), 0, List.of(), 0);

        public static final Codec<Greenery> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.listOf(0, 16).fieldOf("features").forGetter(Greenery::features),
                Codec.intRange(0, 32).optionalFieldOf("per_chunk", 6).forGetter(Greenery::perChunk),
                Identifier.CODEC.listOf(0, 16).optionalFieldOf("flora", List.of()).forGetter(Greenery::flora),
                Codec.intRange(0, 64).optionalFieldOf("flora_per_chunk", 0).forGetter(Greenery::floraPerChunk)
        ).apply(i, Greenery::new));
    }

    @Override
    public StructureType<?> type() {
        // The structure type registered for towns in ModStructures.
        return ModStructures.TOWN.get();
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // The town is centred on the middle block of the chunk being tried.
        int cx = ctx.chunkPos().getMiddleBlockX();
        int cz = ctx.chunkPos().getMiddleBlockZ();
        // Skip sites within an avoided area.
        if (Templates.avoided(avoid, cx, cz, radius)) return Optional.empty();
        // Samples a 17 by 17 square centred on the middle, from cx - 8 through cx + 8. Its median
        // height becomes the site height that every later height test compares against.
        Templates.Ground site = Templates.ground(ctx, cx - 8, cz - 8, 17, 17);

        // An anchored town takes its site as it is; others need dry, fairly
        // level ground.
        if (!anchored && (site.waterSamples() > 1 || site.slope() > maxSlope * 2)) return Optional.empty();

        // The whole town is decided here, before the stub exists. A layout that fails build yields
        // no structure in this chunk.
        Layout layout = new Layout(ctx, cx, cz, site.median());
        if (!layout.build()) return Optional.empty();

        // Pieces are filtered for null because street takes road tiles back by setting their slots
        // to null. Removing them instead would shift indices that other laid records still point
        // at.
        return Optional.of(new GenerationStub(new BlockPos(cx, site.median(), cz), builder ->
                layout.pieces.stream().filter(Objects::nonNull).forEach(builder::addPiece)));
    }

    /** One town's worth of buildings, roads and collision bookkeeping. */
    private final class Layout {
        /**
         * State for one layout attempt. The collision lists grow as pieces are placed, so each
         * placement sees all earlier ones.
         */
        private final Structure.GenerationContext ctx;
        private final RandomSource random;
        private final int cx, cz;
        private final BoundingBox area;
        /**
         * Building footprints at y 0 exactly as placed, without margin. Road tiles are not kept
         * here.
         */
        private final List<BoundingBox> taken = new ArrayList<>();   // buildings
        /**
         * Road tile footprints. A taken-back tile is set to null in place, and every reader skips
         * nulls.
         */
        private final List<BoundingBox> streets = new ArrayList<>();  // laid road tiles
        /**
         * Every piece in placement order. The middle building is always first, which afterPlace
         * relies on.
         */
        private final List<StructurePiece> pieces = new ArrayList<>();
        /**
         * Per-template placement counts, checked against each entry's max in pickBuilding.
         */
        private final Map<Identifier, Integer> used = new HashMap<>();
        /**
         * Counts every building placed, including the middle one and any squares.
         */
        private int houses;

        private final int siteY;
        /**
         * Height tolerance around siteY. Buildings must stay within rise of it, and road tiles
         * within rise + 2.
         */
        private final int rise;

        Layout(Structure.GenerationContext ctx, int cx, int cz, int siteY) {
            this.ctx = ctx;
            this.random = ctx.random();
            this.cx = cx;
            this.cz = cz;
            this.siteY = siteY;
            // 12 for flat or anchored towns and 8 otherwise.
            this.rise = flat ? 12 : anchored ? 12 : 8;
            // A square of side 2 * radius + 1 around the centre. Its huge y range means only x and
            // z matter.
            this.area = new BoundingBox(cx - radius, -4096, cz - radius, cx + radius, 4096, cz + radius);

            // The tail cell nearest this town's centre is its own.
            int[] best = new int[]{cx, cz};
            // Finds the nearest cell by straight distance. The strict less-than keeps the first of
            // two equally near cells, and with no cells the town's own point stays its centre.
            double near = Double.MAX_VALUE;
            for (List<Integer> cell : tail.cells()) {
                double d = Math.hypot(cell.get(0) - cx, cell.get(1) - cz);
                if (d < near) {
                    near = d;
                    best = new int[]{cell.get(0), cell.get(1)};
                }
            }
            // Used by ours to decide which ground this town may build on.
            this.own = best;
        }

        /**
         * Places the middle building first; without it there is no town. When grid is positive,
         * the grid walk replaces the straight streets entirely.
         */
        boolean build() {
            BoundingBox middle = center();
            if (middle == null) return false;
            if (grid > 0) return grow(middle);

            // Streets run out from the middle in a shuffled choice of directions.
            List<Direction> sides = new ArrayList<>(Direction.Plane.HORIZONTAL.stream().toList());
            // Shuffling first means the arms taken from the front of the list point in random,
            // distinct directions.
            Util.shuffle(sides, random);
            // With the defaults 2 and 4 this is 2 + nextInt(3), giving 2 to 4 arms. Max is at most
            // 4, so the index into the four sides never overruns.
            int arms = minStreets
                    + random.nextInt(maxStreets - minStreets + 1);
            for (int a = 0; a < arms; a++) {
                // Each arm is a main street of up to radius blocks that starts two blocks off the
                // middle building's face.
                street(middle, sides.get(a), radius, true, 2);
            }

            // Only an anchored town may stand with fewer than three buildings.
            return anchored || houses >= 3;
        }

        // The middle building, from the centre pool when there is one.
        private BoundingBox center() { return center(cx, cz); }

        /**
         * Falls back to the buildings pool when no centre pool is given.
         */
        private BoundingBox center(int x, int z) {
            return center(x, z, centers.isEmpty() ? buildings : centers);
        }

        /** An outlying square, from the squares pool when there is one. */
        private BoundingBox square(int x, int z) {
            // Falls back to the centre pool, or to buildings, when no squares pool is given.
            return tail.squares().isEmpty() ? center(x, z) : center(x, z, tail.squares());
        }

        /**
         * Makes up to four attempts, each with a fresh pick and rotation. It gives up with null if
         * none fits.
         */
        private BoundingBox center(int x, int z, List<Templates.Entry> pool) {
            for (int tries = 0; tries < 4; tries++) {
                Templates.Entry e = Templates.pick(pool, Templates.Entry::weight, random);
                Rotation rotation = Rotation.getRandom(random);
                SinglePoolElement element = Templates.element(e.template(), StructureTemplatePool.Projection.RIGID);
                Vec3i size = Templates.size(ctx, element, rotation);
                // Rejects templates too big for the area with a margin. For radius 64, neither
                // side may exceed 120 blocks.
                if (size.getX() > 2 * radius - 8 || size.getZ() > 2 * radius - 8) continue;

                // Centres the footprint on the given point. A 9-wide template at x 100 spans x 96
                // to 104.
                int minX = x - size.getX() / 2;
                int minZ = z - size.getZ() / 2;
                // place can still refuse the spot for collisions, ground or height, and another
                // try follows.
                BoundingBox box = place(e, element, rotation, minX, minZ, size);
                if (box != null) return box;
            }
            return null;
        }

        /** One road to be laid: the box it grows from, which way it runs, how far off that box it starts, and the stretch it branches from. */
        private record Arm(BoundingBox from, Direction dir, int gap, int parent) {}

        /** A road that was laid: its span, its direction and where along its axis it began. */
        private record Stretch(BoundingBox road, Direction dir, int startAlong) {}

        /**
         * Kept in step with streets; each entry is the id of the stretch that laid that tile.
         * Tiles laid outside the grid walk carry -1.
         */
        private final List<Integer> streetOf = new ArrayList<>();
        /**
         * The id of the stretch stretch is currently laying, read by road when it tags tiles. It
         * is -1 between stretches.
         */
        private int laying = -1;

        /**
         * Grows roads breadth-first from the middle and from a few outlying
         * squares, fills in side streets, then lines every stretch with houses.
         */
        private boolean grow(BoundingBox middle) {
            // A FIFO queue, so arms resolve in the order they were opened, which makes the walk
            // breadth-first.
            ArrayDeque<Arm> open = new ArrayDeque<>();
            // Parent -1 means the arm is not exempt from any other stretch's clearance.
            for (Direction d : Direction.Plane.HORIZONTAL) open.add(new Arm(middle, d, 2, -1));

            // Outlying squares give the walk more places to grow from.
            int squares = 4 + random.nextInt(3);
            // A random starting angle, so the ring of squares is turned differently in each town.
            double spin = random.nextDouble() * Math.PI * 2;
            for (int k = 0; k < squares; k++) {
                // Each on its own arc, between the middle and the edge, so
                // they stand apart instead of clustering.
                double a = spin + k * 2 * Math.PI / squares + (random.nextDouble() - 0.5) * 0.7;
                // Between 0.42 and 0.72 of the radius. For radius 64 that is about 27 to 46 blocks
                // out.
                double d = radius * (0.42 + random.nextDouble() * 0.3);
                BoundingBox square = square(cx + (int) Math.round(Math.cos(a) * d), cz + (int) Math.round(Math.sin(a) * d));
                // A square that cannot be placed is simply skipped, so a town may have fewer
                // squares.
                if (square == null) continue;
                List<Direction> sides = new ArrayList<>(Direction.Plane.HORIZONTAL.stream().toList());
                Util.shuffle(sides, random);
                // Each square opens 2 to 4 roads, taken from a shuffled list of sides.
                int ways = 2 + random.nextInt(3);
                for (int w = 0; w < ways; w++) open.add(new Arm(square, sides.get(w), 2, -1));
            }

            List<Stretch> grown = new ArrayList<>();
            spread(open, grown);

            // Infill: branch side streets off random tiles of stretches
            // already laid.
            for (int tries = 0; tries < INFILL && !grown.isEmpty() && grown.size() < MAX_STRETCHES; tries++) {
                // A stretch's index in grown equals the id it was laid under, so i can serve as
                // the parent of the new arm.
                int i = random.nextInt(grown.size());
                Stretch st = grown.get(i);
                Direction side = random.nextBoolean() ? st.dir().getClockWise() : st.dir().getCounterClockWise();
                // Starts from a random tile of the chosen stretch with a one-block gap. Naming it
                // as the parent lets the new road sit alongside it without counting as crowding.
                open.add(new Arm(tileOf(st, random.nextInt(tilesOf(st))), side, 1, i));
                spread(open, grown);
            }

            // Houses go along both sides of every stretch once all roads are laid.
            for (Stretch st : grown) {
                for (Direction side : new Direction[]{st.dir().getClockWise(), st.dir().getCounterClockWise()}) {
                    lots(st.road(), st.dir(), side, st.startAlong());
                }
            }
            // The same rule as build: at least three buildings unless anchored.
            return anchored || houses >= 3;
        }

        /** Drains the walk, laying each arm that resolves and opening its branches. */
        private void spread(ArrayDeque<Arm> open, List<Stretch> grown) {
            // Stops when the queue is empty or the stretch cap is reached. Arms still queued at
            // the cap are dropped unlaid.
            while (!open.isEmpty() && grown.size() < MAX_STRETCHES) {
                Arm arm = open.poll();
                // A stretch that lays nothing never calls road, so reusing its unused id for the
                // next arm leaves streetOf consistent.
                int id = grown.size();
                Stretch st = stretch(arm, id, open);
                if (st == null) continue;
                grown.add(st);

                // Carry on from the stretch's end: straight on, turning, or
                // forking both ways.
                BoundingBox end = lastTile(st);
                Direction left = arm.dir().getCounterClockWise();
                Direction right = arm.dir().getClockWise();
                // 40% straight on, 22% left, 22% right and 16% both ways.
                float roll = random.nextFloat();
                if (roll < 0.40f) {
                    open.add(new Arm(end, arm.dir(), 1, id));
                } else if (roll < 0.62f) {
                    open.add(new Arm(end, left, 1, id));
                } else if (roll < 0.84f) {
                    open.add(new Arm(end, right, 1, id));
                } else {
                    open.add(new Arm(end, left, 1, id));
                    open.add(new Arm(end, right, 1, id));
                }
            }
        }

        /** How many road tiles a laid stretch spans, so its tiles can be walked again. */
        private int tilesOf(Stretch st) {
            // For example, three tiles of length 4 span 12 blocks and give 3. The minimum of one
            // keeps random.nextInt in the infill pass valid.
            int span = st.dir().getAxis() == Direction.Axis.Z ? st.road().getZSpan() : st.road().getXSpan();
            return Math.max(1, span / roads.length());
        }

        /** The tile at slot {@code k} along a laid stretch, built the way {@link #stretch} builds them. */
        private BoundingBox tileOf(Stretch st, int k) {
            BoundingBox r = st.road();
            // Recovers the line as the cross-axis midpoint of the road; for an odd width this is
            // exactly the line the road was laid on.
            int line = st.dir().getAxis() == Direction.Axis.Z ? (r.minX() + r.maxX()) / 2 : (r.minZ() + r.maxZ()) / 2;
            return tileAt(st.dir(), line, st.startAlong(), k * roads.length());
        }

        /** The tile at the far end of a laid stretch, which the walk continues from. */
        private BoundingBox lastTile(Stretch st) {
            // Takes one tile's length at the end the road runs toward: the low end for NORTH and
            // WEST, the high end otherwise.
            BoundingBox r = st.road();
            int w = roads.width();
            int half = w / 2;
            return switch (st.dir()) {
                case NORTH -> new BoundingBox(r.minX(), 0, r.minZ(), r.maxX(), 0, r.minZ() + roads.length() - 1);
                case SOUTH -> new BoundingBox(r.minX(), 0, r.maxZ() - roads.length() + 1, r.maxX(), 0, r.maxZ());
                case WEST -> new BoundingBox(r.minX(), 0, r.minZ(), r.minX() + roads.length() - 1, 0, r.maxZ());
                default -> new BoundingBox(r.maxX() - roads.length() + 1, 0, r.minZ(), r.maxX(), 0, r.maxZ());
            };
        }

        /** Builds one road out from {@code arm}'s box and returns what was laid, or null if nothing was. */
        private Stretch stretch(Arm arm, int id, ArrayDeque<Arm> open) {
            Direction dir = arm.dir();
            BoundingBox from = arm.from();
            // The road begins gap blocks beyond the face of the from box in the direction of
            // travel.
            int startAlong = switch (dir) {
                case NORTH -> from.minZ() - arm.gap();
                case SOUTH -> from.maxZ() + arm.gap();
                case WEST -> from.minX() - arm.gap();
                default -> from.maxX() + arm.gap();
            };
            // The road is centred across the from box.
            int line = dir.getAxis() == Direction.Axis.Z
                    ? (from.minX() + from.maxX()) / 2
                    : (from.minZ() + from.maxZ()) / 2;

            // 3 to 7 tiles planned.
            int tiles = STRETCH_MIN + random.nextInt(STRETCH_MAX - STRETCH_MIN + 1);
            BoundingBox road = null;
            // Set so that every tile laid below is tagged with this stretch's id.
            laying = id;
            for (int k = 0; k < tiles; k++) {
                BoundingBox tile = tileAt(dir, line, startAlong, k * roads.length());
                // A margin of 0 checks buildings only. Leaving the area or this town's ground ends
                // the stretch.
                if (!inside(tile) || collides(tile, 0)) break;
                Templates.Ground g = Templates.ground(ctx, tile.minX(), tile.minZ(), tile.getXSpan(), tile.getZSpan());
                // Water in more than two samples, or a median more than rise + 2 from the site
                // height, ends the stretch.
                if (g.waterSamples() > 2 || Math.abs(g.median() - siteY) > rise + 2) break;
                // Unlike street, the grid walk stops at the first existing road it meets instead
                // of crossing it.
                if (overlapsStreet(tile)) break;
                if (crowded(tile, dir, id, arm.parent())) break;

                road(tile, dir.getAxis());
                road = road == null ? tile : BoundingBox.encapsulating(road, tile);

                // Branch sometimes, never at the first or the last planned tile.
                if (k > 0 && k < tiles - 1 && random.nextFloat() < BRANCH) {
                    Direction side = random.nextBoolean() ? dir.getClockWise() : dir.getCounterClockWise();
                    open.add(new Arm(tile, side, 1, id));
                }
            }
            // Reset so tiles laid outside a stretch are not credited to this one.
            laying = -1;
            // startAlong is kept so tileOf and lots can measure positions along the road later.
            return road == null ? null : new Stretch(road, dir, startAlong);
        }

        /**
         * Whether a tile of some other street, neither this stretch nor its
         * parent, runs within {@link #CLEARANCE} blocks of this tile's sides.
         */
        private boolean crowded(BoundingBox tile, Direction dir, int own, int parent) {
            // Widens the tile sideways only. A width-3 tile along X at z 10 to 12 yields a zone
            // from z 0 to 22.
            BoundingBox zone = dir.getAxis() == Direction.Axis.X
                    ? tile.inflatedBy(0, 0, CLEARANCE)
                    : tile.inflatedBy(CLEARANCE, 0, 0);
            for (int i = 0; i < streets.size(); i++) {
                BoundingBox o = streets.get(i);
                int of = streetOf.get(i);
                // Skips taken-back tiles, the stretch's own tiles and its parent's tiles, so a
                // road may continue from or branch off its parent.
                if (o == null || of == own || of == parent) continue;
                if (zone.minX() <= o.maxX() && zone.maxX() >= o.minX()
                        && zone.minZ() <= o.maxZ() && zone.maxZ() >= o.minZ()) return true;
            }
            return false;
        }

        /**
         * Lays a straight street, throws side streets off a main one, lines it
         * with lots and takes back the tiles past its last building. Returns
         * how many laid tiles were kept.
         */
        private int street(BoundingBox from, Direction dir, int length, boolean main, int gap) {
            // across is the clockwise side; its opposite gives the other side of the street.
            Direction across = dir.getClockWise();
            int w = roads.width();
            int half = w / 2;
            int startAlong = switch (dir) {
                case NORTH -> from.minZ() - gap; // just set back from the frontage
                case SOUTH -> from.maxZ() + gap;
                case WEST -> from.minX() - gap;
                default -> from.maxX() + gap;
            };
            // The street is centred across the from box.
            int line = dir.getAxis() == Direction.Axis.Z
                    ? (from.minX() + from.maxX()) / 2
                    : (from.minZ() + from.maxZ()) / 2;

            int steps = 0;
            BoundingBox roadSoFar = null;
            // The tiles this street has laid, kept so a street that comes good
            // nowhere can be taken back up.
            List<int[]> laid = new ArrayList<>();
            // Walks whole tiles while they fit within length. With radius 64 and tile length 4, t
            // runs 0, 4, …, 60, which is 16 tiles.
            for (int t = 0; t + roads.length() <= length; t += roads.length()) {
                BoundingBox tile = tileAt(dir, line, startAlong, t);
                // A margin of 0 checks buildings only. Leaving the area or this town's ground ends
                // the street.
                if (!inside(tile) || collides(tile, 0)) break;

                // Wet or steep ground ends the street, except in an anchored
                // town, where the street's span carries on without paving.
                Templates.Ground g = Templates.ground(ctx, tile.minX(), tile.minZ(), tile.getXSpan(), tile.getZSpan());
                boolean wet = g.waterSamples() > 2;
                boolean steep = Math.abs(g.median() - siteY) > rise + 2;
                if (wet || steep) {
                    // In an anchored town, the tile still counts toward the span and steps but
                    // lays no piece, so houses can line ground the road skipped.
                    if (!anchored) break;
                    roadSoFar = roadSoFar == null ? tile : BoundingBox.encapsulating(roadSoFar, tile);
                    steps++;
                    continue;
                }
                // A tile over a street already laid is not laid again.
                if (!overlapsStreet(tile)) {
                    road(tile, dir.getAxis());
                    // Records t with the indices road just appended to pieces and streets, so this
                    // tile can be nulled later without a search.
                    laid.add(new int[]{t, pieces.size() - 1, streets.size() - 1});
                }

                roadSoFar = roadSoFar == null ? tile : BoundingBox.encapsulating(roadSoFar, tile);
                steps++;
            }
            // Nothing spanned means no lots and no lane, and 0 kept tiles.
            if (roadSoFar == null) return 0;

            // Distance along the street from startAlong that something reached; -1 means nothing
            // did.
            int reach = -1;
            if (main) {
                // Main streets throw off side streets every so often.
                int spacing = 18 + random.nextInt(8);
                // Leaves at least 8 blocks at the end. With 16 steps of length 4, the span is 64
                // and t stays below 56, so spacing 20 gives crossings at 20 and 40.
                for (int t = spacing; t < steps * roads.length() - 8; t += spacing) {
                    // Converts t to a world coordinate on the street's axis, counting backward for
                    // NORTH and WEST.
                    int at = startAlong + dir.getAxisDirection().getStep() * t;
                    for (Direction side : new Direction[]{across, across.getOpposite()}) {
                        // Each side of a crossing is skipped with 45% chance.
                        if (random.nextFloat() > 0.55f) continue; // not every crossing
                        // A width by width square centred on the street at the crossing, from
                        // which the side street starts one block off.
                        BoundingBox junction = dir.getAxis() == Direction.Axis.Z
                                ? new BoundingBox(line - half, 0, at - half, line - half + w - 1, 0, at - half + w - 1)
                                : new BoundingBox(at - half, 0, line - half, at - half + w - 1, 0, line - half + w - 1);
                        // Side streets run radius / 2 plus up to radius / 3 - 1 more, so 32 to 52
                        // blocks for radius 64. The radius is at least 24, so the random bound is
                        // positive. They are not main streets and so never branch further.
                        int built = street(junction, side, radius / 2 + random.nextInt(radius / 3), false, 1);
                        if (built > 0) {
                            // A side street that kept tiles keeps the main
                            // street up to its mouth.
                            reach = Math.max(reach, t + w);
                        }
                    }
                }
            }
            for (Direction side : new Direction[]{across, across.getOpposite()}) {
                // lots reports reach in the same units, distance from startAlong, so the two can
                // be compared.
                reach = Math.max(reach, lots(roadSoFar, dir, side, startAlong));
            }

            // Take back the tiles beyond the last building or side street,
            // leaving one tile of slack.
            int kept = 0;
            // end holds the largest kept t, so the lane starts past the farthest kept tile.
            int end = -1;
            for (int k = laid.size() - 1; k >= 0; k--) {
                int[] tile = laid.get(k);
                // Keeps tiles up to one tile length past reach. With reach 30 and length 4, tiles
                // at t 34 and below stay. With reach -1, every tile goes and the street returns 0.
                if (reach >= 0 && tile[0] <= reach + roads.length()) {
                    kept++;
                    end = Math.max(end, tile[0]);
                } else {
                    // Nulled, not removed, so the indices recorded by other streets stay valid.
                    pieces.set(tile[1], null);
                    streets.set(tile[2], null);
                }
            }

            // Past the last kept tile a short worn lane leads on out of town.
            if (end >= 0) lane(dir, line, startAlong, end + roads.length());

            // A side street counts as built only when it kept a tile, which is what makes its main
            // street keep its length up to the crossing.
            return kept;
        }

        /** A tile of road at step {@code t} along a stretch that begins at {@code startAlong}. */
        private BoundingBox tileAt(Direction dir, int line, int startAlong, int t) {
            int w = roads.width();
            int half = w / 2;
            int a0 = startAlong + dir.getAxisDirection().getStep() * t;
            int a1 = a0 + dir.getAxisDirection().getStep() * (roads.length() - 1);
            return dir.getAxis() == Direction.Axis.Z
                    ? new BoundingBox(line - half, 0, Math.min(a0, a1), line - half + w - 1, 0, Math.max(a0, a1))
                    : new BoundingBox(Math.min(a0, a1), 0, line - half, Math.max(a0, a1), 0, line - half + w - 1);
        }

        /**
         * Lays up to {@link #LANE} road tiles past a street's end, each more
         * worn than the last, stopping at the first that cannot be laid.
         */
        private void lane(Direction dir, int line, int startAlong, int from) {
            // The lane may leave the town area by up to LANE tile lengths plus one, 13 blocks for
            // length 4. The own-ground test in ours is not applied here.
            BoundingBox reach = area.inflatedBy(LANE * roads.length() + 1, 0, LANE * roads.length() + 1);
            for (int k = 1; k <= LANE; k++) {
                // The lane's first tile sits at from, with each next tile one tile length on.
                BoundingBox tile = tileAt(dir, line, startAlong, from + (k - 1) * roads.length());
                boolean within = reach.isInside(tile.minX(), 0, tile.minZ())
                        && reach.isInside(tile.maxX(), 0, tile.maxZ());
                // Any collision, leaving the widened area or meeting a road ends the lane.
                if (!within || collides(tile, 0) || overlapsStreet(tile)) return;
                Templates.Ground g = Templates.ground(ctx, tile.minX(), tile.minZ(), tile.getXSpan(), tile.getZSpan());
                // The same wet and height limits as for streets.
                if (g.waterSamples() > 2 || Math.abs(g.median() - siteY) > rise + 2) return;
                // Integrity drops by a quarter per tile.
                road(tile, dir.getAxis(), 1f - k / 4f);
            }
        }

        /** Places houses down one side of a street; returns how far out it built. */
        private int lots(BoundingBox road, Direction dir, Direction side, int startAlong) {
            // Starts at -1, so a side with no house reports nothing reached.
            int reach = -1;
            // Houses turn their doors toward the road.
            boolean out = dir.getAxisDirection().getStep() > 0;
            // Facing is opposite the side, so the door points back at the road.
            Direction facing = side.getOpposite();

            int alongMin = dir.getAxis() == Direction.Axis.Z ? road.minZ() : road.minX();
            int alongMax = dir.getAxis() == Direction.Axis.Z ? road.maxZ() : road.maxX();

            // The first lot starts 0 to 2 blocks in from the road's start.
            int t = alongMin + random.nextInt(3);
            int misses = 0;
            // Ends at the road's far coordinate or after six failures in a row.
            while (t < alongMax && misses < 6) {
                Templates.Entry e = pickBuilding();
                // Null means every capped template has reached its max and no uncapped one
                // remains.
                if (e == null) break; // every house is spoken for

                Rotation rotation = Templates.facing(e.door(), facing);
                SinglePoolElement element = houseElement(e);
                Vec3i size = Templates.size(ctx, element, rotation);

                // wAlong is the lot's extent along the street and depth its extent away from it,
                // both after rotation.
                int wAlong = dir.getAxis() == Direction.Axis.Z ? size.getZ() : size.getX();
                int depth = dir.getAxis() == Direction.Axis.Z ? size.getX() : size.getZ();
                // One block between road and house in a grid town; otherwise 1 or 2.
                int gap = grid > 0 ? 1 : 1 + random.nextInt(2);

                int minX, minZ;
                if (dir.getAxis() == Direction.Axis.Z) {
                    minZ = t;
                    // On the east side the lot starts past the road; on the west it ends gap
                    // blocks before it.
                    minX = side == Direction.EAST ? road.maxX() + 1 + gap : road.minX() - gap - depth;
                } else {
                    minX = t;
                    minZ = side == Direction.SOUTH ? road.maxZ() + 1 + gap : road.minZ() - gap - depth;
                }

                BoundingBox box = place(e, element, rotation, minX, minZ, size);
                if (box != null) {
                    // Records the lot's far edge as a distance from startAlong. SOUTH from 100
                    // with t 110 and wAlong 7 gives 16; NORTH from 100 with t 90 gives 10, since t
                    // is then the far edge.
                    reach = Math.max(reach, out ? t + wAlong - 1 - startAlong : startAlong - t);
                    // A grid keeps houses one block apart; elsewhere the
                    // spacing varies.
                    t += wAlong + 1 + (grid > 0 ? 0 : random.nextInt(3));
                    misses = 0;
                } else {
                    // A failed spot moves on 2 blocks and counts a miss.
                    t += 2;
                    misses++;
                }
            }
            return reach;
        }

        /**
         * A house without processors of its own sometimes takes one of the
         * recolor processor lists.
         */
        private SinglePoolElement houseElement(Templates.Entry e) {
            // With n recolor lists, a qualifying house is recolored with chance n/(n+1), so 2
            // lists give 2/3, and the list is then chosen uniformly.
            if (!recolors.isEmpty() && e.processors().isEmpty()
                    && random.nextInt(recolors.size() + 1) != 0) {
                Identifier pick = recolors.get(random.nextInt(recolors.size()));
                // Builds a copy of the entry with the picked list as its processors, leaving the
                // pool's entry unchanged.
                return Templates.element(
                        new Templates.Entry(e.template(), e.weight(), e.ground(), e.door(), e.max(), Optional.of(pick)),
                        StructureTemplatePool.Projection.RIGID, ctx);
            }
            return Templates.element(e, StructureTemplatePool.Projection.RIGID, ctx);
        }

        private Templates.Entry pickBuilding() {
            // A max of zero or less means unlimited. Counts come from used, which only place
            // increments.
            List<Templates.Entry> open = buildings.stream()
                    .filter(b -> b.max() <= 0 || used.getOrDefault(b.template(), 0) < b.max())
                    .toList();
            return open.isEmpty() ? null : Templates.pick(open, Templates.Entry::weight, random);
        }

        private BoundingBox place(Templates.Entry e, SinglePoolElement element, Rotation rotation,
                                  int minX, int minZ, Vec3i size) {
            // The footprint at y 0, inclusive on both ends, so size 5 at minX 10 spans 10 to 14.
            BoundingBox lot = new BoundingBox(minX, 0, minZ, minX + size.getX() - 1, 0, minZ + size.getZ() - 1);
            // A margin of 1 keeps at least one clear block to other buildings and to roads, since
            // the widened box is also tested against streets.
            if (!inside(lot) || collides(lot, 1)) return null;

            // Ground is sampled under the rotated footprint.
            Templates.Ground g = Templates.ground(ctx, minX, minZ, size.getX(), size.getZ());
            // More than one wet sample rejects the lot. Anchored towns allow 4 more slope, and
            // flat towns skip the slope test.
            if (g.waterSamples() > 1 || (!flat && g.slope() > maxSlope + (anchored ? 4 : 0))) return null;
            // After the first piece, buildings must stand within rise of the
            // site's height.
            if (!pieces.isEmpty() && Math.abs(g.median() - siteY) > rise) return null;

            // Skip buildings that would not fit inside the world's height.
            int y = (flat ? siteY : g.median()) - e.ground();
            if (Templates.outOfWorld(ctx, y, size.getY())) return null;

            PoolElementStructurePiece piece = Templates.piece(ctx, element, rotation, minX, y, minZ, e.ground());
            pieces.add(piece);
            // The flat footprint is recorded rather than the piece's own box, so collision tests
            // stay on x and z.
            taken.add(lot);
            used.merge(e.template(), 1, Integer::sum);
            houses++;
            // Returns the piece's own box, which roads and afterPlace then use as the building's
            // bounds.
            return piece.getBoundingBox();
        }

        private void road(BoundingBox tile, Direction.Axis axis) {
            road(tile, axis, 1f);
        }

        /**
         * @param integrity 1.0 is the clean tile; below that a block rot
         *   processor drops blocks from it at random.
         */
        private void road(BoundingBox tile, Direction.Axis axis, float integrity) {
            // Each tile picks a road template uniformly at random.
            Identifier id = roads.tiles().get(random.nextInt(roads.tiles().size()));
            // The tiles run along X unrotated; turn them to run along the street.
            Rotation rotation = axis == Direction.Axis.X ? Rotation.NONE : Rotation.CLOCKWISE_90;
            // Rigid for flat towns, where tiles sit at a fixed height; otherwise the tile follows
            // the terrain.
            StructureTemplatePool.Projection projection = flat ? StructureTemplatePool.Projection.RIGID
                    : StructureTemplatePool.Projection.TERRAIN_MATCHING;

            // A clean tile uses the plain element; a worn one wraps the same template with a block
            // rot processor at the given integrity.
            SinglePoolElement element = integrity >= 1f
                    ? Templates.element(id, projection)
                    : (SinglePoolElement) StructurePoolElement
                            .single(id.toString(), Holder.direct(new StructureProcessorList(
                                    List.of(new BlockRotProcessor(integrity)))))
                            .apply(projection);
            // A flat town lays roads one block below the site height; otherwise the first value
            // from Templates.heights at the tile's centre is used.
            int y = flat ? siteY - 1 : Templates.heights(ctx, tile.getCenter().getX(), tile.getCenter().getZ())[0];
            pieces.add(Templates.piece(
                    ctx, element, rotation, tile.minX(), y, tile.minZ(), 0));
            // These two appends, together with the pieces append above, must stay in step: street
            // and crowded index all three lists alike.
            streets.add(tile);
            streetOf.add(laying);
        }

        /**
         * Inclusive overlap on x and z; taken-back tiles are skipped.
         */
        private boolean overlapsStreet(BoundingBox b) {
            for (BoundingBox o : streets) {
                if (o != null
                        && b.minX() <= o.maxX() && b.maxX() >= o.minX()
                        && b.minZ() <= o.maxZ() && b.maxZ() >= o.minZ()) return true;
            }
            return false;
        }

        /** The cell this town stands in. */
        private final int[] own;

        /** Whether the whole box lies in this town's area and on its own ground. */
        private boolean inside(BoundingBox b) {
            // Both corners must lie within the area, then each corner must be this town's ground.
            // Only the four corners are tested.
            if (!(area.isInside(b.minX(), 0, b.minZ()) && area.isInside(b.maxX(), 0, b.maxZ()))) return false;
            // Every corner of the footprint must be this town's ground.
            for (int[] corner : new int[][]{
                    {b.minX(), b.minZ()}, {b.maxX(), b.minZ()}, {b.minX(), b.maxZ()}, {b.maxX(), b.maxZ()}}) {
                if (!ours(corner[0], corner[1])) return false;
            }
            return true;
        }

        /**
         * Tests the bounds ring, then the clear rectangles, then the cell split, returning false
         * at the first that excludes the point.
         */
        private boolean ours(int x, int z) {
            // Stay within the bounds circle, and outside its inner radius if
            // one is given.
            if (tail.bounds().isPresent()) {
                // Distance from the bounds centre must not exceed the radius.
                List<Integer> c = tail.bounds().get();
                double d = Math.hypot(x - c.get(0), z - c.get(1));
                if (d > c.get(2)) return false;
                // When a fourth value is given, points closer than it are excluded, leaving a
                // ring.
                if (c.size() > 3 && d < c.get(3)) return false;
            }

            // Keep out of the clear rectangles.
            if (tail.clear().isPresent() && inside(tail.clear().get(), x, z)) return false;
            // Any clear rectangle containing the point excludes it, in addition to the single
            // clear rectangle.
            for (List<Integer> c : tail.clears()) if (inside(c, x, z)) return false;

            // Without cells, all ground is this town's.
            if (tail.cells().isEmpty()) return true;

            // Ground belongs to the nearest cell.
            double mine = Math.hypot(x - own[0], z - own[1]);
            // Another cell more than half a block nearer takes the point. With 10 blocks to own, a
            // cell at 9.4 takes it but one at 9.6 does not.
            for (List<Integer> cell : tail.cells()) {
                if (Math.hypot(x - cell.get(0), z - cell.get(1)) < mine - 0.5) return false;
            }
            return true;
        }

        /**
         * Inclusive rectangle given as minX, minZ, maxX, maxZ.
         */
        private static boolean inside(List<Integer> c, int x, int z) {
            return x >= c.get(0) && x <= c.get(2) && z >= c.get(1) && z <= c.get(3);
        }

        /**
         * A margin of 0 tests only buildings, so roads may run beside houses. A positive margin
         * also tests roads.
         */
        private boolean collides(BoundingBox b, int margin) {
            BoundingBox grown = b.inflatedBy(margin, 0, margin);
            if (margin > 0 && overlapsStreet(grown)) return true;
            for (BoundingBox o : taken) {
                if (grown.minX() <= o.maxX() && grown.maxX() >= o.minX()
                        && grown.minZ() <= o.maxZ() && grown.maxZ() >= o.minZ()) return true;
            }
            return false;
        }
    }

    /**
     * Plants the greenery, then spawns villagers and two wandering mages just
     * south of the middle building, when that spot lies in this chunk.
     */
    @Override
    public void afterPlace(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                           RandomSource random, BoundingBox chunkBB, ChunkPos chunkPos, PiecesContainer pieces) {
        // Called per chunk; a town with no pieces does nothing.
        if (pieces.pieces().isEmpty()) return;
        // Greenery is planted in every chunk the town touches, before any spawning.
        plant(level, generator, random, chunkBB, pieces);
        if (villagers <= 0) return;
        // The first piece is the middle building, since Layout always places it first.
        BoundingBox middle = pieces.pieces().getFirst().getBoundingBox();
        // Two blocks south of the middle building's south edge, at its centre x.
        BlockPos square = new BlockPos(middle.getCenter().getX(), 0, middle.maxZ() + 2);
        // Only the chunk holding that spot spawns anyone, so the spawns happen once per town.
        if (!chunkBB.isInside(square.getX(), chunkBB.minY(), square.getZ())) return;
        for (int n = 0; n < villagers; n++) {
            // Spread 4 blocks either way in x and 0 to 4 blocks south.
            int x = square.getX() + random.nextInt(9) - 4;
            int z = square.getZ() + random.nextInt(5);
            // Positions falling outside this chunk are skipped, so fewer than the configured count
            // may appear.
            if (!chunkBB.isInside(x, chunkBB.minY(), z)) continue;
            // Stands each one on the highest motion-blocking block, ignoring leaves.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            Villager villager = EntityTypes.VILLAGER.create(level.getLevel(), EntitySpawnReason.STRUCTURE);
            if (villager == null) continue;
            villager.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360.0F, 0.0f);
            villager.finalizeSpawn(level, level.getCurrentDifficultyAt(villager.blockPosition()), EntitySpawnReason.STRUCTURE, null);
            // Persistence keeps them from despawning.
            villager.setPersistenceRequired();
            level.addFreshEntityWithPassengers(villager);
        }
        // The two mages are placed the same way as the villagers and are likewise dropped if their
        // spot falls outside the chunk.
        for (int n = 0; n < 2; n++) {
            int x = square.getX() + random.nextInt(9) - 4;
            int z = square.getZ() + random.nextInt(5);
            if (!chunkBB.isInside(x, chunkBB.minY(), z)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            WanderingMage mage = ModRegistries.WANDERING_MAGE.get()
                    .create(level.getLevel(), EntitySpawnReason.STRUCTURE);
            if (mage == null) continue;
            mage.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360.0F, 0.0f);
            mage.finalizeSpawn(level, level.getCurrentDifficultyAt(mage.blockPosition()), EntitySpawnReason.STRUCTURE, null);
            mage.setPersistenceRequired();
            level.addFreshEntityWithPassengers(mage);
        }
    }

    /**
     * Scatters the greenery's configured features on open ground inside the
     * town's bounds. Only air over dirt is eligible, which keeps them off the
     * roads and the buildings.
     */
    private void plant(WorldGenLevel level, ChunkGenerator generator, RandomSource random,
                       BoundingBox chunkBB, PiecesContainer pieces) {
        // The box around all pieces limits where greenery may be tried.
        BoundingBox town = pieces.calculateBoundingBox();
        var registry = level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE);
        // Features keep two blocks from every piece, roads included.
        grow(level, generator, random, chunkBB, pieces, town, registry,
                greenery.features(), greenery.perChunk(), /*clearance*/ 2);
        // Flora may grow right up against the pieces.
        grow(level, generator, random, chunkBB, pieces, town, registry,
                greenery.flora(), greenery.floraPerChunk(), /*clearance*/ 0);
    }

    private static void grow(WorldGenLevel level, ChunkGenerator generator, RandomSource random,
                             BoundingBox chunkBB, PiecesContainer pieces, BoundingBox town,
                             Registry<ConfiguredFeature<?, ?>> registry,
                             List<Identifier> features, int tries, int clearance) {
        // An empty list plants nothing, whatever the count.
        if (features.isEmpty()) return;
        for (int n = 0; n < tries; n++) {
            // Tries a random column in the 16 by 16 chunk, so tries is the number of attempts per
            // chunk, not the number planted.
            int x = chunkBB.minX() + random.nextInt(16);
            int z = chunkBB.minZ() + random.nextInt(16);
            // Columns outside the town's bounding box are skipped.
            if (x < town.minX() || x > town.maxX() || z < town.minZ() || z > town.maxZ()) continue;

            boolean clear = true;
            // Tests every piece, road tiles included, against the box widened by the clearance.
            for (StructurePiece piece : pieces.pieces()) {
                BoundingBox b = piece.getBoundingBox();
                if (x >= b.minX() - clearance && x <= b.maxX() + clearance
                        && z >= b.minZ() - clearance && z <= b.maxZ() + clearance) {
                    clear = false;
                    break;
                }
            }
            if (!clear) continue;

            // Takes the surface height, so at is the first block above the surface.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            BlockPos at = new BlockPos(x, y, z);
            BlockState ground = level.getBlockState(at.below());
            // Plants only where air sits over a dirt-tagged block.
            if (!ground.is(BlockTags.DIRT) || !level.getBlockState(at).isAir()) continue;

            Identifier id = features.get(random.nextInt(features.size()));
            // An identifier missing from the registry is skipped.
            registry.get(ResourceKey.create(Registries.CONFIGURED_FEATURE, id)).ifPresent(f ->
                    f.value().place(level, generator, random, at));
        }
    }
}
