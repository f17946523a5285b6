/*
 * Describes where one duel arena sits and what it looks like, and builds, measures and sweeps away
 * its blocks. allocate() takes the lowest free bit in the static USED set and turns it into a
 * centre spaced SPACING apart, either in the duel plane or high in the overworld. It then
 * force-loads the chunks and lays the floor, rim, keel and scenery. All seat geometry comes from
 * seats. Two seats use fixed offsets that mirror across the centre, and more seats are spread
 * around a circle by radialPos(). release() must follow every allocate(): it sweeps the area,
 * unforces the chunks and frees the slot bit.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.world.HedronShape;
import com.renbefen.mc.world.Hedron;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * One duel arena: a floating platform in {@code renbefen:duel_plane},
 * or in the overworld sky when that dimension isn't loaded. Slots sit
 * {@link #SPACING} blocks apart in X.
 */
public record DuelArena(int slot, BlockPos center, int seats, Theme theme) {

    /** Colour scheme — the material kit the arena is built from. */
    public enum Theme {
        /**
         * Arguments are, in order: floor, rim, curb, line, light, keel, band, scenery, sceneryTop;
         * a null scenery makes buildDriftingHedrons() place hedrons instead of islands.
         */
        ZENDIKAR("polished_tuff", "chiseled_tuff_bricks", "tuff_bricks", "waxed_cut_copper", "ochre_froglight", "polished_tuff", "chiseled_tuff", null, null),
        INNISTRAD("polished_deepslate", "chiseled_deepslate", "deepslate_bricks", "polished_blackstone", "pearlescent_froglight", "deepslate_tiles", "cracked_deepslate_tiles", "deepslate", "podzol"),
        IXALAN("smooth_sandstone", "chiseled_sandstone", "cut_sandstone", "gold_block", "ochre_froglight", "sandstone", "raw_gold_block", "sandstone", "moss_block"),
        KAMIGAWA_OLD("smooth_stone", "red_terracotta", "stone_bricks", "cherry_planks", "pearlescent_froglight", "stone_bricks", "mossy_stone_bricks", "stone", "cherry_leaves"),
        KAMIGAWA_NEW("black_concrete", "gray_concrete", "polished_blackstone_bricks", "cyan_concrete", "sea_lantern", "black_concrete", "magenta_concrete", "black_concrete", "cyan_concrete"),
        WHITE("smooth_quartz", "chiseled_quartz_block", "quartz_bricks", "gold_block", "pearlescent_froglight", "smooth_quartz", "quartz_pillar", "white_wool", "white_wool"),
        BLUE("prismarine_bricks", "dark_prismarine", "prismarine", "light_blue_concrete", "sea_lantern", "prismarine_bricks", "dark_prismarine", "packed_ice", "blue_ice"),
        BLACK("polished_blackstone", "chiseled_polished_blackstone", "polished_blackstone_bricks", "crying_obsidian", "pearlescent_froglight", "blackstone", "gilded_blackstone", "blackstone", "soul_soil"),
        RED("red_nether_bricks", "chiseled_red_sandstone", "nether_bricks", "red_concrete", "shroomlight", "red_nether_bricks", "magma_block", "blackstone", "magma_block"),
        GREEN("moss_block", "mossy_stone_bricks", "mossy_cobblestone", "green_terracotta", "verdant_froglight", "mossy_stone_bricks", "moss_block", "rooted_dirt", "moss_block");

        /**
         * Fills the interior of the floor layer.
         */
        final String floor;
        /**
         * Covers the outermost ring of the floor, except where a lamp goes.
         */
        final String rim;
        /**
         * Sits one block above the rim and also forms the two lowest keel layers.
         */
        final String curb;
        /**
         * Covers the z == 0 row of the floor and the top keel outline away from the axes.
         */
        final String line;
        /**
         * Used for rim lamps and for the top keel outline where x or z is zero.
         */
        final String light;
        /**
         * Fills the body of the keel.
         */
        final String keel;
        /**
         * Forms the keel outline at depth keel / 2.
         */
        final String band;
        /** Body of each drifting scenery island, or null for plain hedrons. */
        final String scenery;
        /** Top layer of a scenery island. */
        final String sceneryTop;

        Theme(String floor, String rim, String curb, String line, String light, String keel, String band, String scenery, String sceneryTop) {
            this.floor = floor;
            this.rim = rim;
            this.curb = curb;
            this.line = line;
            this.light = light;
            this.keel = keel;
            this.band = band;
            this.scenery = scenery;
            this.sceneryTop = sceneryTop;
        }

        /** Pick the arena theme: the plane's scheme, else one of the
         *  deck's colours if it has one or two, else Zendikar. */
        public static Theme of(Identifier dimension, Set<String> colors, Random rng) {
            // A plane-specific scheme takes priority over deck colours; other renbefen paths fall
            // through to the colour rule.
            if (dimension.getNamespace().equals("renbefen")) {
                switch (dimension.getPath()) {
                    case "innistrad" -> {
                        return INNISTRAD;
                    }
                    case "ixalan" -> {
                        return IXALAN;
                    }
                    case "kamigawa_old" -> {
                        return KAMIGAWA_OLD;
                    }
                    case "kamigawa_new" -> {
                        return KAMIGAWA_NEW;
                    }
                    default -> {
                    }
                }
            }
            // Sorting gives a fixed order, so the same rng draw picks the same colour whatever
            // order the set iterates in.
            List<String> wubrg = colors.stream().filter(c -> "WUBRG".contains(c)).sorted().toList();
            // A colourless deck, or one with three or more colours, gets Zendikar. For example
            // {"W","G"} sorts to [G, W], and nextInt(2) == 1 picks WHITE.
            if (wubrg.isEmpty() || wubrg.size() > 2) return ZENDIKAR;
            // Only "G" can reach the default branch, so it stands for green.
            return switch (wubrg.get(rng.nextInt(wubrg.size()))) {
                case "W" -> WHITE;
                case "U" -> BLUE;
                case "B" -> BLACK;
                case "R" -> RED;
                default -> GREEN;
            };
        }

        /** The theme materials as block ids. */
        public List<String> blockIds() {
            // The list is copied into an ArrayList because the two scenery ids may be appended
            // after it.
            List<String> ids = new ArrayList<>(List.of(
                    floor, rim, curb, line, light, keel, band));
            // scenery and sceneryTop are both set or both null in every constant, so they are
            // added as a pair.
            if (scenery != null) ids.addAll(List.of(scenery, sceneryTop));
            return ids;
        }

        /**
         * Ids are resolved in the vanilla namespace, so every theme string must be a plain vanilla
         * block name.
         */
        static BlockState block(String id) {
            BlockState s = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id)).defaultBlockState();
            // leaves must not decay
            return s.hasProperty(LeavesBlock.PERSISTENT)
                    ? s.setValue(LeavesBlock.PERSISTENT, true) : s;
        }
    }

    /**
     * Key of the dimension where arenas are preferred; allocate() compares level.dimension()
     * against it to choose the coordinate scheme.
     */
    public static final ResourceKey<Level> DUEL_PLANE = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("renbefen", "duel_plane"));

    /**
     * Floor height of arenas built in the plane.
     */
    static final int Y = 64;

    /** Centre-to-centre spacing between slots. */
    static final int SPACING = 512;

    /**
     * Half-sizes of the two-seat footprint, so the floor spans 25 by 19 blocks including the rim
     * ring.
     */
    static final int HALF_X = 12;
    static final int HALF_Z = 9;
    /**
     * The rim holds curb at y 1 and barrier from y 2 to this height.
     */
    static final int WALL_HEIGHT = 4;

    /** Row of the table markers: seat 0 sits on +Z, seat 1 on -Z. */
    static final int TABLE_ROW = 5;

    /**
     * For two seats, players stand at z = ±7, between the table row at ±5 and the rim at ±9.
     */
    static final int SEAT_ROW = 7;

    /** Slots in use (bit set = in use). */
    private static final BitSet USED = new BitSet();

    /** Overworld fallback when the plane isn't loaded. */
    static final int FALLBACK_Y = 200;

    /**
     * Offsets overworld arenas on both X and Z; slot 1 is centred at (3_000_512, 200, 3_000_000).
     */
    static final int FALLBACK_ORIGIN = 3_000_000;

    /**
     * Makes the missing-dimension warning log only once.
     */
    private static boolean warned;

    /** The plane dimension, or empty if it isn't loaded. */
    public static Optional<ServerLevel> plane(MinecraftServer server) {
        // Unlike level(), this never falls back to the overworld.
        return Optional.ofNullable(server.getLevel(DUEL_PLANE));
    }

    /** Where duels are built: the plane if loaded, else the overworld sky. */
    public static ServerLevel level(MinecraftServer server) {
        ServerLevel plane = server.getLevel(DUEL_PLANE);
        // Each call checks the plane again, so if it becomes available later, new arenas go there.
        if (plane != null) return plane;
        if (!warned) {
            warned = true;
            RenbefenMod.LOGGER.warn("Dimension {} is not loaded; building duel arenas in the overworld sky instead",
                    DUEL_PLANE.identifier());
        }
        return server.overworld();
    }

    /** A two-seat Zendikar arena. */
    public DuelArena(int slot, BlockPos center) {
        // Only sets the fields; this does not reserve a slot or build anything.
        this(slot, center, 2, Theme.ZENDIKAR);
    }

    /** Reserve the lowest free slot for a two-seat arena. */
    public static DuelArena allocate(ServerLevel level) {
        return allocate(level, 2);
    }

    public static DuelArena allocate(ServerLevel level, int seats) {
        return allocate(level, seats, Theme.ZENDIKAR);
    }

    /** Reserve the lowest free slot, force-load its chunks and build the
     *  arena. The chunks stay forced until release(). */
    public static DuelArena allocate(ServerLevel level, int seats, Theme theme) {
        // Rejects the count before a slot is taken, so a bad call never leaks a USED bit.
        if (seats < 2) throw new IllegalArgumentException("an arena needs at least two seats");
        // Finds the lowest free slot: with slots 0 and 2 in use this returns 1, so freed slots are
        // reused first.
        int slot = USED.nextClearBit(0);
        USED.set(slot);
        // In the plane, slot 3 is centred at x = 1536, y = 64, z = 0.
        BlockPos center = level.dimension() == DUEL_PLANE
                ? new BlockPos(slot * SPACING, Y, 0)
                : new BlockPos(FALLBACK_ORIGIN + slot * SPACING, FALLBACK_Y, FALLBACK_ORIGIN);
        DuelArena arena = new DuelArena(slot, center, seats, theme);
        // Chunks are loaded and forced before build() so every setBlock lands in a loaded chunk
        // that stays loaded during the duel.
        arena.holdChunks(level, true);
        arena.build(level);
        return arena;
    }

    /** Clear the slot, unforce its chunks and free it for reuse.
     *  Returns the items swept off the table. */
    public List<ItemStack> release(ServerLevel plane) {
        // The sweep runs while the chunks are still forced, and the slot bit is cleared last so
        // the slot cannot be reallocated mid-sweep.
        List<ItemStack> rescued = clear(plane);
        holdChunks(plane, false);
        USED.clear(slot);
        return rescued;
    }

    /** Load and force, or unforce, the chunks under the arena footprint. */
    private void holdChunks(ServerLevel level, boolean hold) {
        // The shift turns block coordinates into chunk coordinates, rounding down for negatives.
        // For two seats at x = 0, the range -14..14 covers chunks -1..0, and z -11..11 also covers
        // -1..0: four chunks in all.
        int pad = 2;
        for (int cx = (center.getX() - halfX() - pad) >> 4; cx <= (center.getX() + halfX() + pad) >> 4; cx++)
            for (int cz = (center.getZ() - halfZ() - pad) >> 4; cz <= (center.getZ() + halfZ() + pad) >> 4; cz++) {
                // getChunk loads the chunk synchronously; on release it is skipped and only the
                // forced flag is dropped.
                if (hold) level.getChunk(cx, cz); // load before forcing
                level.setChunkForced(cx, cz, hold);
            }
    }

    /** Seat radius: fixed for two seats, growing with the seat count. */
    private int radius() {
        // Three seats give 8 + 6 = 14 and four give 16; addExact and multiplyExact throw
        // ArithmeticException if the count is absurdly large.
        return seats <= 2 ? 7 : Math.addExact(8, Math.multiplyExact(seats, 2));
    }

    public int halfX() {
        // With more than two seats the footprint is square: three seats give halfX = halfZ = 20.
        return seats <= 2 ? HALF_X : radius() + 6;
    }

    public int halfZ() {
        return seats <= 2 ? HALF_Z : radius() + 6;
    }

    /** A point {@code radius} from the centre toward the seat, shifted
     *  {@code tangent} sideways. */
    private BlockPos radialPos(int seat, int radius, int tangent, int y) {
        // Two seats face each other along Z; more seats are spread
        // evenly around the centre.
        double angle = seats <= 2
                ? (seat == 0 ? Math.PI / 2 : -Math.PI / 2)
                : Math.PI / 2 - 2 * Math.PI * seat / seats;
        // Rotates (radius, tangent) into world axes: radius runs along (cos, sin) and tangent
        // along (-sin, cos). At angle π/2 this gives x = -tangent, z = radius.
        int x = (int) Math.round(Math.cos(angle) * radius - Math.sin(angle) * tangent);
        int z = (int) Math.round(Math.sin(angle) * radius + Math.cos(angle) * tangent);
        return center.offset(x, y, z);
    }

    /** Radius of the playing field. */
    int fieldRadius() {
        // Three seats give 14 - 6 = 8.
        return seats <= 2 ? 4 : radius() - 6;
    }

    /** A point on the table: {@code depth} from the centre toward the
     *  seat, {@code tangent} along the seat's line. */
    BlockPos tableSpot(int seat, int depth, int tangent) {
        if (seats <= 2) {
            int side = seat == 0 ? 1 : -1;
            // Multiplying both offsets by side makes seat 1's spot seat 0's spot turned 180° about
            // the centre.
            return center.offset(tangent * side, 0, depth * side);
        }
        return radialPos(seat, depth, tangent, 0);
    }

    /** Floor spot of a seat's command slot {@code index}. */
    BlockPos commandPos(int seat, int index) {
        if (seats <= 2) {
            int side = seat == 0 ? 1 : -1;
            // Slots step outward in X along the table row: seat 1, index 2 lands at offset (-7, 0,
            // -5).
            return center.offset((TABLE_ROW + index) * side, 0, TABLE_ROW * side);
        }
        // Each further slot moves two blocks along the tangent, starting nine blocks to the side.
        return radialPos(seat, radius() - 4, 9 + index * 2, 0);
    }

    /** Where a player stands on this seat's row (floor level). */
    public Vec3 standPos(int seat) {
        // Floor plus one block, and atBottomCenterOf adds 0.5 in X and Z, so the player stands in
        // the middle of the block above the floor.
        if (seats <= 2)
            return Vec3.atBottomCenterOf(center.offset(0, 1, SEAT_ROW * (seat == 0 ? 1 : -1)));
        // three blocks beyond the seat radius
        return Vec3.atBottomCenterOf(radialPos(seat, radius() + 3, 0, 1));
    }

    /** Whether {@code pos} lies inside the arena footprint, from the
     *  floor up to four blocks above the wall. */
    public boolean contains(Vec3 pos) {
        // Measured from the centre of the centre block, so a bound of half + 0.5 reaches the outer
        // faces of the rim blocks.
        double dx = pos.x - (center.getX() + 0.5);
        double dz = pos.z - (center.getZ() + 0.5);
        return Math.abs(dx) < halfX() + 0.5
                && Math.abs(dz) < halfZ() + 0.5
                && pos.y > center.getY() - 1
                && pos.y < center.getY() + WALL_HEIGHT + 4;
    }

    private boolean rim(int x, int z) {
        // Holds only on the outermost ring of the footprint; build(), clear() and isFlat() all use
        // this test to tell rim blocks from interior blocks.
        return Math.abs(x) == halfX() || Math.abs(z) == halfZ();
    }

    /** A seat faces the table centre. */
    public float facing(int seat) {
        // Uses Minecraft yaw: 180 looks toward -Z and 0 toward +Z, so each of the two seats looks
        // across the table.
        if (seats <= 2) return seat == 0 ? 180f : 0f;
        double angle = Math.PI / 2 - 2 * Math.PI * seat / seats;
        // The direction to the centre is (-cos a, -sin a), and yaw = atan2(-dx, dz). Seat 0 at a =
        // π/2 gives atan2(0, -1) = 180°.
        return (float) Math.toDegrees(Math.atan2(Math.cos(angle), -Math.sin(angle)));
    }

    /** Spectators stand two blocks in from the +X edge. */
    public Vec3 spectatorPos() {
        // For two seats this is x offset 10, two blocks inside the rim at 12.
        return Vec3.atBottomCenterOf(center.offset(halfX() - 2, 1, 0));
    }

    /** Spectators face the centre. */
    public float spectatorFacing() {
        // Yaw 90 looks toward -X, back at the centre from the +X side.
        return 90f;
    }

    // Marker spots on the table, one set per seat.

    public BlockPos deckPos(int seat) {
        // One block above the floor on the table row; seat 0's deck is at (-2, 1, 5) and seat 1's
        // at (2, 1, -5).
        if (seats <= 2) return center.offset(seat == 0 ? -2 : 2, 1, TABLE_ROW * (seat == 0 ? 1 : -1));
        return radialPos(seat, radius() - 4, -1, 1);
    }

    /**
     * Graveyard spot, one block beyond the deck on the same row.
     */
    public BlockPos graveyardPos(int seat) {
        if (seats <= 2) return center.offset(seat == 0 ? -3 : 3, 1, TABLE_ROW * (seat == 0 ? 1 : -1));
        return radialPos(seat, radius() - 4, -3, 1);
    }

    /**
     * Life marker, on the opposite side of the seat's row from the deck.
     */
    public BlockPos lifePos(int seat) {
        if (seats <= 2) return center.offset(seat == 0 ? 3 : -3, 1, TABLE_ROW * (seat == 0 ? 1 : -1));
        return radialPos(seat, radius() - 4, 3, 1);
    }

    /** Height of a seat's monolith. */
    public static final int MONOLITH_HEIGHT = 6;

    /**
     * Base of the monolith; clear() treats it and the five blocks above it as table markers.
     */
    public BlockPos monolithPos(int seat) {
        // For two seats this sits at x = ±9, three blocks inside the rim at 12.
        if (seats <= 2) return center.offset(seat == 0 ? -9 : 9, 1, 6 * (seat == 0 ? 1 : -1));
        return radialPos(seat, radius() - 4, 6, 1);
    }

    /**
     * Lay the whole arena: the floor with its centre line, the rim with
     * lights and a barrier wall, a graveyard block per seat, the keel
     * underneath and the drifting scenery around it.
     */
    void build(ServerLevel level) {
        BlockState floor = Theme.block(theme.floor);
        BlockState rim = Theme.block(theme.rim);
        BlockState curb = Theme.block(theme.curb);
        BlockState line = Theme.block(theme.line);
        BlockState light = Theme.block(theme.light);
        BlockState barrier = Blocks.BARRIER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        // The sweep covers floor level up to MONOLITH_HEIGHT, so rebuilding over an old arena also
        // clears anything left on the table.
        for (int x = -halfX(); x <= halfX(); x++)
            for (int z = -halfZ(); z <= halfZ(); z++) {
                boolean edge = rim(x, z);
                // lights every fourth block along the rim
                boolean lamp = edge && (x % 4 == 0 || z % 4 == 0);
                level.setBlock(center.offset(x, 0, z), lamp ? light : edge ? rim : (z == 0 ? line : floor), Block.UPDATE_CLIENTS);
                for (int y = 1; y <= MONOLITH_HEIGHT; y++) {
                    // Interior columns are set to air. Rim columns get curb at y 1, barrier from y
                    // 2 to 4, and air at 5 and 6.
                    BlockState s = !edge ? air : (y == 1 ? curb : y <= WALL_HEIGHT ? barrier : air);
                    level.setBlock(center.offset(x, y, z), s, Block.UPDATE_CLIENTS);
                }
            }

        // Each seat gets a deck control over its deckbox storage, a graveyard and a life counter,
        // where the bridge provides them.
        for (int seat = 0; seat < seats; seat++) {
            // The loop variable is copied into a final local because the lambdas below need an
            // effectively final value.
            final int s = seat;
            // Flag 3 also notifies neighbours, unlike the flag 2 used for the structural blocks.
            MTGBridge.deckbox()
                    .ifPresent(b -> level.setBlock(deckPos(s).below(), b.defaultBlockState(), Block.UPDATE_ALL));
            MTGBridge.deckControl()
                    .ifPresent(b -> level.setBlock(deckPos(s), b.defaultBlockState(), Block.UPDATE_ALL));
            MTGBridge.graveyard()
                    .ifPresent(b -> level.setBlock(graveyardPos(s), b.defaultBlockState(), Block.UPDATE_ALL));
            MTGBridge.lifePoint()
                    .ifPresent(b -> level.setBlock(lifePos(s), b.defaultBlockState(), Block.UPDATE_ALL));
        }

        buildKeel(level);
        buildDriftingHedrons(level);
    }

    /** The platform's underside: the floor plan scaled down layer by
     *  layer, so from below the arena reads as a keel — not a slab. */
    static final int KEEL = 9;

    private void buildKeel(ServerLevel level) {
        // For two seats, min(12, 9) / 2 = 4, so the depth is 9; three seats give 20 / 2 = 10.
        // clear() repeats this formula for its sweep depth, so the two must stay in step.
        int keel = Math.max(KEEL, Math.min(halfX(), halfZ()) / 2);
        for (int d = 1; d <= keel; d++) {
            // Each layer shrinks linearly toward a point. For two seats, layer 1 spans hx =
            // round(12 × 0.9) = 11 and hz = 8, and layer 9 spans hx = hz = 1.
            int hx = (int) Math.round(halfX() * (1.0 - d / (double) (keel + 1)));
            int hz = (int) Math.round(halfZ() * (1.0 - d / (double) (keel + 1)));
            for (int x = -hx; x <= hx; x++)
                for (int z = -hz; z <= hz; z++) {
                    boolean outline = Math.abs(x) == hx || Math.abs(z) == hz;
                    // The two deepest layers are curb. The top outline uses light on the axes and
                    // line elsewhere. The outline at depth keel / 2 (4 for two seats) is band, and
                    // everything else is keel.
                    BlockState b = d >= keel - 1 ? Theme.block(theme.curb)
                            : d == 1 && outline ? Theme.block(x != 0 && z != 0 ? theme.line : theme.light)
                            : d == keel / 2 && outline ? Theme.block(theme.band)
                            : Theme.block(theme.keel);
                    level.setBlock(center.offset(x, -d, z), b, Block.UPDATE_CLIENTS);
                }
        }
    }

    /** Scenery drifting around the arena: small islands for themes that
     *  have them, floating hedrons otherwise. Seeded by slot. */
    private void buildDriftingHedrons(ServerLevel level) {
        // The seed depends only on the slot, so a rebuilt slot always gets the same scenery.
        RandomSource rng = RandomSource.create(3_054_876L + slot);
        // Gives 5 to 7 pieces; islands add two more.
        int n = 5 + rng.nextInt(3);
        if (theme.scenery != null) {
            BlockState body = Theme.block(theme.scenery);
            BlockState top = Theme.block(theme.sceneryTop);
            // Islands placed in a ring past the footprint, each a cone
            // narrowing downward with a few blocks left out below the top.
            for (int i = 0; i < n + 2; i++) {
                // Each island falls in its own equal sector of the circle, jittered by up to half
                // a sector, so islands never bunch into one sector.
                double t = (i + rng.nextDouble() * 0.5) * Math.PI * 2 / (n + 2);
                // Island radius is 2 to 4.
                int r = 2 + rng.nextInt(3);
                // Placed 10 to 16 blocks beyond the half-size along each axis, so always outside
                // the footprint.
                int x = (int) Math.round(Math.cos(t) * (halfX() + 10 + rng.nextInt(7)));
                int z = (int) Math.round(Math.sin(t) * (halfZ() + 10 + rng.nextInt(7)));
                // Island tops sit between 1 below and 10 above the floor level.
                BlockPos c = center.offset(x, rng.nextInt(12) - 1, z);
                for (int d = 0; d <= r + 2; d++) {
                    // The radius shrinks with depth: for r = 2 it is 2.4 at the top and 0.8 at d =
                    // 4, so the bottom is a single block.
                    double rr = r * (1 - d / (double) (r + 3)) + 0.4;
                    for (int dx = -r; dx <= r; dx++)
                        for (int dz = -r; dz <= r; dz++) {
                            // Holes are drawn from the same rng, so they shift later draws but
                            // stay reproducible for the slot.
                            if (dx * dx + dz * dz > rr * rr || (d > 0 && rng.nextInt(9) == 0)) continue;
                            level.setBlock(c.offset(dx, -d, dz), d == 0 ? top : body, Block.UPDATE_CLIENTS);
                        }
                }
            }
            return;
        }
        // Hedrons sit 12 to 21 blocks beyond the half-size and between 8 below and 11 above the
        // floor.
        for (int i = 0; i < n; i++) {
            double t = (i + rng.nextDouble() * 0.5) * Math.PI * 2 / n;
            int x = (int) Math.round(Math.cos(t) * (halfX() + 12 + rng.nextInt(10)));
            int z = (int) Math.round(Math.sin(t) * (halfZ() + 12 + rng.nextInt(10)));
            HedronShape shape = HedronShape.random(rng::nextDouble, 2.0, 4.5);
            Hedron.build(level, center.offset(x, rng.nextInt(20) - 8, z), shape, Hedron.Style.FLOATING, false);
        }
    }

    /**
     * Empty the slot: every block around the arena, keel and scenery
     * included, is removed. Returns the drops of blocks placed on the
     * table, duel copies excluded.
     */
    List<ItemStack> clear(ServerLevel level) {
        // The table's marker spots yield no drops.
        Set<BlockPos> table = new HashSet<>();
        for (int seat = 0; seat < seats; seat++) {
            table.add(deckPos(seat));
            // The block under the deck spot is where deck box storage sits, so it is excluded from
            // the returned drops too.
            table.add(deckPos(seat).below());
            table.add(graveyardPos(seat));
            table.add(lifePos(seat));
            // Covers the monolith base and the five blocks above it, matching MONOLITH_HEIGHT.
            for (int y = 0; y < MONOLITH_HEIGHT; y++)
                table.add(monolithPos(seat).above(y));
            // drop the deck box storage under the deck spot
            MTGBridge.discardDeckboxStorage(level, deckPos(seat).below());
        }
        List<ItemStack> rescued = new ArrayList<>();

        // 2 sends the change to clients; 256 is an extra update flag
        int flags = 258;
        // Sweep the footprint plus a margin for the scenery, from the
        // keel's or the lowest hedron's bottom up to the highest hedron's top, at least 20 blocks
        // above the floor. Hedrons sit up to 21 beyond the half-size and between 8 below and 11
        // above the floor, and reach up to 7 blocks out and 12 up or down from there.
        int cleanupX = halfX() + 21 + 7;
        int cleanupZ = halfZ() + 21 + 7;
        int cleanupDepth = Math.max(8 + 12, Math.max(KEEL, Math.min(halfX(), halfZ()) / 2));
        for (int x = -cleanupX; x <= cleanupX; x++)
            for (int z = -cleanupZ; z <= cleanupZ; z++)
                for (int y = -cleanupDepth; y <= Math.max(MONOLITH_HEIGHT + 14, 11 + 12); y++) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Air is skipped, which avoids calling setBlock on most of the large sweep
                    // volume.
                    if (state.isAir()) continue;
                    // blocks placed on the table are returned as drops
                    if (y > 0 && y <= MONOLITH_HEIGHT && Math.abs(x) < halfX()
                            && Math.abs(z) < halfZ() && !table.contains(pos) && !rim(x, z))
                        rescued.addAll(Block.getDrops(state, level, pos, level.getBlockEntity(pos)));
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), flags);
                }
        // Duel copies are filtered out of the list after the sweep.
        rescued.removeIf(DuelCopies::isCopy);
        return rescued;
    }

    /** Whether the slot's floor and rim wall are laid and the table is empty. */
    public boolean isFlat(ServerLevel level) {
        // Checks every floor cell is solid, every rim cell has a barrier at the top wall layer,
        // and every interior cell is empty two blocks above the floor. Only that one interior
        // height is sampled.
        for (int x = -halfX(); x <= halfX(); x++)
            for (int z = -halfZ(); z <= halfZ(); z++) {
                if (level.getBlockState(center.offset(x, 0, z)).isAir()) return false;
                if (rim(x, z)) {
                    if (!level.getBlockState(center.offset(x, WALL_HEIGHT, z)).is(Blocks.BARRIER))
                        return false;
                } else if (!level.getBlockState(center.offset(x, WALL_HEIGHT - 2, z)).isAir())
                    return false;
            }
        return true;
    }
}
