/*
 * Chooses where and how one landmark template is placed when a chunk is asked to start this
 * structure, and hands back a generation stub that adds the pieces. findGenerationPoint draws a
 * weighted variant and a rotation, then fixes the centre from the chunk middle, an explicit centre
 * or a Phyrexian meeting site, and sizes the footprint. Each placement mode then has its own path:
 * the avoid check, sphere grounding through phyrexiaPoint, hollow-band grounding through
 * hollowGround, or ordinary terrain sampling with an optional slide, water seating, or lifting.
 * Every path gives up by returning an empty result rather than placing badly.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.registry.ModStructures;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * A landmark built from a weighted variant of a set of templates. It is sited on land,
 * on water, lifted into the air on an island, inside a hollow band, or within a
 * Phyrexian sphere, depending on its data.
 */
public final class PlaneLandmarkStructure extends Structure {
    /**
     * Only variants is required and must hold 1 to 64 entries; every other key falls back to its
     * default, so an empty lift range, land placement and no sphere or meeting is the plain case.
     * Extras is a map codec, so its keys sit at the same level as the others rather than under a
     * nested object.
     */
    public static final MapCodec<PlaneLandmarkStructure> CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(
                    settingsCodec(i),
                    Templates.Entry.CODEC.listOf(1, 64).fieldOf("variants").forGetter(s -> s.variants),
                    Codec.intRange(0, 128).optionalFieldOf("max_slope", 12).forGetter(s -> s.maxSlope),
                    Codec.BOOL.optionalFieldOf("allow_water", false).forGetter(s -> s.allowWater),
                    Codec.intRange(0, 256).optionalFieldOf("lift_min", 0).forGetter(s -> s.liftMin),
                    Codec.intRange(0, 256).optionalFieldOf("lift_max", 0).forGetter(s -> s.liftMax),
                    Codec.BOOL.optionalFieldOf("anchored", false).forGetter(s -> s.anchored),
                    Templates.AVOID_CODEC.optionalFieldOf("avoid", List.of()).forGetter(s -> s.avoid),
                    Codec.STRING.optionalFieldOf("water", "land").forGetter(s -> s.water),
                    Codec.STRING.optionalFieldOf("phyrexia_sphere", "").forGetter(s -> s.phyrexiaSphere),
                    Codec.STRING.optionalFieldOf("phyrexia_meeting", "").forGetter(s -> s.phyrexiaMeeting),
                    Codec.intRange(0, 64).optionalFieldOf("meeting_distance", 0).forGetter(s -> s.meetingDistance),
                    IslandPiece.Island.CODEC.optionalFieldOf("island").forGetter(s -> s.island),
                    IslandPiece.Island.CODEC.optionalFieldOf("footing").forGetter(s -> s.footing),
                    Extras.CODEC.forGetter(s -> s.extras)
            ).apply(i, PlaneLandmarkStructure::new)
    );

    private final List<Templates.Entry> variants;
    private final int maxSlope;
    private final boolean allowWater;
    private final int liftMin;
    private final int liftMax;
    private final boolean anchored;
    /**
     * Each inner list is read by Templates.avoided together with the centre and half the larger
     * footprint side.
     */
    private final List<List<Integer>> avoid;
    /**
     * "land" selects terrain placement; any other value is treated as a water landmark, and
     * "surface" also seats it at sea level.
     */
    private final String water;
    private final String phyrexiaSphere;
    private final String phyrexiaMeeting;
    private final int meetingDistance;
    private final Optional<IslandPiece.Island> island;
    private final Optional<IslandPiece.Island> footing;
    /**
     * Copied from extras so hollowGround and the branch tests read one list; when it is empty,
     * hollow-band grounding is off.
     */
    private final List<Integer> hollowBand;
    private final Extras extras;

    /** Additional optional settings of the structure. */
    public record Extras(List<Integer> hollowBand, Optional<List<Integer>> centre,
                         Optional<LandmarkPiece.Treasure> treasure, boolean turns) {
        /**
         * hollow_band and centre must each have exactly two integers; turns defaults to true, so
         * random rotation is on unless disabled.
         */
        static final MapCodec<Extras> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.listOf(2, 2).optionalFieldOf("hollow_band", List.<Integer>of()).forGetter(Extras::hollowBand),
                Codec.INT.listOf(2, 2).optionalFieldOf("centre").forGetter(Extras::centre),
                LandmarkPiece.Treasure.CODEC.optionalFieldOf("treasure").forGetter(Extras::treasure),
                Codec.BOOL.optionalFieldOf("turns", true).forGetter(Extras::turns)
        ).apply(i, Extras::new));
    }

    public PlaneLandmarkStructure(Structure.StructureSettings settings, List<Templates.Entry> variants,
            int maxSlope, boolean allowWater, int liftMin, int liftMax, boolean anchored, List<List<Integer>> avoid,
            String water, String phyrexiaSphere, String phyrexiaMeeting, int meetingDistance,
            Optional<IslandPiece.Island> island, Optional<IslandPiece.Island> footing, Extras extras) {
        super(settings);
        this.variants = variants;
        this.maxSlope = maxSlope;
        this.allowWater = allowWater;
        this.liftMin = liftMin;
        // Clamping keeps liftMax - liftMin + 1 at least 1, which the nextInt bound in
        // findGenerationPoint needs; lift_min 10 with lift_max 0 becomes a fixed lift of 10.
        this.liftMax = Math.max(liftMin, liftMax);
        this.anchored = anchored;
        this.avoid = avoid;
        this.water = water;
        this.phyrexiaSphere = phyrexiaSphere;
        this.phyrexiaMeeting = phyrexiaMeeting;
        this.meetingDistance = meetingDistance;
        this.island = island;
        this.footing = footing;
        this.extras = extras;
        this.hollowBand = List.copyOf(extras.hollowBand());
    }

    public List<Templates.Entry> variants() {
        return variants;
    }

    public Extras extras() {
        return extras;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // The variant and the rotation are always drawn first, so the random sequence advances the
        // same whether or not turns or a meeting later overrides the rotation.
        Templates.Entry v = Templates.pick(variants, Templates.Entry::weight, ctx.random());
        Rotation turn = Rotation.getRandom(ctx.random());
        SinglePoolElement element = Templates.element(v, StructureTemplatePool.Projection.RIGID, ctx);
        int cx = ctx.chunkPos().getMiddleBlockX();
        int cz = ctx.chunkPos().getMiddleBlockZ();
        if (extras.centre().isPresent()) {
            cx = extras.centre().get().get(0);
            cz = extras.centre().get().get(1);
        }
        if (!extras.turns()) {
            turn = Rotation.NONE;
        }
        // A meeting id that matches no Meeting constant yields no structure at all.
        if (!phyrexiaMeeting.isEmpty()) {
            PhyrexiaSpheres.Meeting m = Arrays.stream(PhyrexiaSpheres.Meeting.values())
                    .filter(e -> e.id.equals(phyrexiaMeeting)).findFirst().orElse(null);
            if (m == null) {
                return Optional.empty();
            }
            // meeting region indices (regions of 2304 blocks)
            int mx = Math.floorDiv(cx, 2304);
            // floorDiv keeps negative coordinates in the right region: cx = -1 gives mx = -1, not
            // 0.
            int mz = Math.floorDiv(cz, 2304);
            var sites = PhyrexiaSpheres.meetingSites(m, mx, mz, meetingDistance);
            // If no site falls inside the current chunk, the first site is used, so the structure
            // still lands at a real site even when it is outside this chunk.
            int[] site = sites[0];
            for (var s : sites) {
                if (Math.floorDiv(s[0], 16) == ctx.chunkPos().x() && Math.floorDiv(s[1], 16) == ctx.chunkPos().z()) {
                    site = s;
                    break;
                }
            }
            cx = site[0];
            cz = site[1];
            if (m.terrain == PhyrexiaSpheres.Terrain.SEA) {
                // For sea meetings the rotation comes only from the site's orientation, overriding
                // both the random draw and turns.
                turn = PhyrexiaSpheres.siteAlongX(m, mx, mz, site) ? Rotation.CLOCKWISE_90 : Rotation.NONE;
            }
        }
        Rotation rotation = turn;
        Vec3i size = Templates.size(ctx, element, rotation);
        int minX = cx - size.getX() / 2;
        // The footprint is centred on (cx, cz); with an odd size of 15 the centre column sits
        // seven blocks in from minX.
        int minZ = cz - size.getZ() / 2;

        // Uses half the larger side as the clearance radius, so a 30 by 10 footprint is tested
        // with radius 15.
        if (Templates.avoided(avoid, cx, cz, Math.max(size.getX(), size.getZ()) / 2)) {
            return Optional.empty();
        }

        if (!phyrexiaSphere.isEmpty()) {
            // Sphere landmarks bypass the avoid-free logic below entirely: no slide, lift,
            // anchoring or water-mode handling applies to them.
            return phyrexiaPoint(ctx, v, element, rotation, size, cx, cz, minX, minZ);
        }

        Templates.Ground ground = hollowBand.isEmpty()
                ? Templates.ground(ctx, minX, minZ, size.getX(), size.getZ())
                // A structure inside a hollow band: judge it by the floor within the band,
                // ignoring the solid terrain around it.
                : hollowGround(ctx, minX, minZ, size);
        // A plain land landmark may slide to the flattest of a few nearby candidate
        // footprints. Anchored, lifted and hollow placements keep their exact position.
        if (water.equals("land") && !anchored && liftMax == 0 && hollowBand.isEmpty()) {
            int span = Math.max(size.getX(), size.getZ());
            // The slide distance shrinks as the footprint grows: a span of 48 gives 136 - 24 - 4 =
            // 108, capped to 40; a span of 240 gives 12; a span of 260 gives 2, which is below 8,
            // so the first loop pass breaks and the structure stays put.
            int d = Math.min(40, Math.max(0, 136 - span / 2 - 4));
            int bestX = minX;
            int bestZ = minZ;
            for (int[] o : new int[][] {{d, 0}, {-d, 0}, {0, d}, {0, -d}, {d, d}, {-d, d}, {d, -d}, {-d, -d}}) {
                if (d < 8) {
                    break; // a structure this large has no room to slide
                }
                // Candidates need no void samples and, unless water is allowed, at most one wet one.
                Templates.Ground g = Templates.ground(ctx, minX + o[0], minZ + o[1], size.getX(), size.getZ());
                if (g.voidSamples() > 0 || (!allowWater && g.waterSamples() > 1)) {
                    continue;
                }
                // bestUsable is recomputed against the current best each pass; once any candidate
                // has been taken it is always usable, so later candidates must be strictly
                // flatter, and on a tie the earlier offset wins.
                boolean bestUsable = ground.voidSamples() == 0 && (allowWater || ground.waterSamples() <= 1);
                // take the candidate if the current choice is unusable or steeper
                if (!bestUsable || g.slope() < ground.slope()) {
                    ground = g;
                    bestX = minX + o[0];
                    bestZ = minZ + o[1];
                }
            }
            // Only the offset is added, so cx and cz keep the same relation to minX and minZ as
            // before the slide.
            if (bestX != minX || bestZ != minZ) {
                // move the centre along with the footprint
                cx += bestX - minX;
                cz += bestZ - minZ;
                minX = bestX;
                minZ = bestZ;
            }
        }
        // Copies are needed because the lambdas below capture only effectively final values.
        int siteX = minX;
        int siteZ = minZ;

        // Water landmarks: unless anchored, every sample must be water.
        if (!water.equals("land")) {
            // Nine is the full sample count here, so a single dry sample rejects an unanchored
            // water landmark; anchored ones skip this test and the bed check.
            if (!anchored && ground.waterSamples() < 9) {
                return Optional.empty();
            }
            int sea = ctx.chunkGenerator().getSeaLevel();
            // The template's ground row is placed at the reference height: sea level 63 with
            // v.ground() 2 puts the template bottom at 61.
            int y = water.equals("surface") ? sea - v.ground() : ground.median() - v.ground();
            // With y = 61 the highest bed sample may be at most 60, keeping at least one block
            // between bed and structure.
            if (!anchored && water.equals("surface") && ground.max() > y - 1) {
                // the bed must stay below the surface structure
                return Optional.empty();
            }
            if (Templates.outOfWorld(ctx, y, size.getY())) {
                return Optional.empty();
            }
            return Optional.of(new GenerationStub(new BlockPos(cx, y, cz),
                    b -> b.addPiece(Templates.piece(ctx, element, rotation, siteX, y, siteZ, v.ground()))));
        }

        boolean floating = liftMax > 0;
        // The void, water and slope tests apply only to grounded, unanchored land placements;
        // floating or anchored ones accept any ground.
        if (!floating && !anchored && ground.voidSamples() > 0) {
            return Optional.empty();
        }
        if (!floating && !anchored && !allowWater && ground.waterSamples() > 1) {
            return Optional.empty();
        }
        if (!floating && !anchored && ground.slope() > maxSlope) {
            return Optional.empty();
        }
        // With no ground under any sample, fall back to sea level (at least 64).
        int base = ground.voidSamples() == 9 ? Math.max(ctx.chunkGenerator().getSeaLevel(), 64) : ground.max();
        // Floating example: base 70, liftMin 10, liftMax 20 gives a bottom between 80 and 90
        // inclusive.
        int wanted = floating
                ? base + liftMin + ctx.random().nextInt(liftMax - liftMin + 1)
                // seat the template on the median ground height
                : ground.median() - v.ground();
        // Anchored placements are pulled down so the top stays within the world height rather than
        // being rejected for overflowing it.
        int y = anchored ? Math.min(wanted, ctx.heightAccessor().getMaxY() - size.getY()) : wanted;
        if (Templates.outOfWorld(ctx, y, size.getY())) {
            return Optional.empty();
        }
        // seed for the island or footing piece
        long islandSeed = ctx.random().nextLong();
        // The stub's reference position uses the median ground height even when the building
        // itself is lifted.
        return Optional.of(new GenerationStub(new BlockPos(cx, ground.median(), cz), b -> {
            LandmarkPiece building = Templates.landmark(b, ctx, v, element, rotation, siteX, y, siteZ, terrainAdaptation())
                    .withTreasure(extras.treasure());
            if (floating && island.isPresent()) {
                // The island or footing is placed with its top one block under the template's
                // ground row; the final flag tells footings apart from floating islands.
                b.addPiece(new IslandPiece(island.get(), building, v.template(), y - 1 + v.ground(), islandSeed, false));
            } else if (!floating && footing.isPresent()) {
                b.addPiece(new IslandPiece(footing.get(), building, v.template(), y - 1 + v.ground(), islandSeed, true));
            }
        }));
    }

    /** Ground a structure by the floor of its hollow band: for each sampled column, the highest
     *  position within the band with solid below and air at it. A column without such a floor
     *  counts at the band's bottom. */
    private Templates.Ground hollowGround(GenerationContext ctx, int minX, int minZ, Vec3i size) {
        // hollowBand always has two entries here, since the codec requires exactly two and this
        // method runs only when the list is non-empty.
        int low = hollowBand.get(0);
        int high = hollowBand.get(1);
        // Three positions per axis give corners, edge midpoints and centre; a one-block-wide side
        // repeats the same column.
        int[] xs = {minX, minX + size.getX() / 2, minX + size.getX() - 1};
        int[] zs = {minZ, minZ + size.getZ() / 2, minZ + size.getZ() - 1};
        int[] heights = new int[9];
        int n = 0;
        for (int x : xs) {
            for (int z : zs) {
                NoiseColumn column = ctx.chunkGenerator().getBaseColumn(x, z, ctx.heightAccessor(), ctx.randomState());
                int floor = low; // no floor found: use the band's bottom
                // Scans from the top of the band down, stopping before low, so the first hit is
                // the highest floor: with band 20 to 40, solid at 29 and air at 30 gives a floor
                // of 30 unless a higher pair qualifies.
                for (int y = high; y > low; y--) {
                    if (!column.getBlock(y - 1).isAir() && column.getBlock(y).isAir()) {
                        floor = y; // the highest floor within the band
                        break;
                    }
                }
                heights[n++] = floor;
            }
        }
        // No water is counted for hollow-band placements.
        return new Templates.Ground(heights, 0);
    }

    /** Grounding for the Phyrexian spheres: heights come from the sphere's own surface, and a
     *  density test rejects sites where too much of the structure's volume would be solid. */
    private Optional<GenerationStub> phyrexiaPoint(GenerationContext ctx, Templates.Entry v, SinglePoolElement element,
            Rotation rotation, Vec3i size, int cx, int cz, int minX, int minZ) {
        PhyrexiaSpheres.Sphere s = PhyrexiaSpheres.sphere(phyrexiaSphere);
        if (s == null) {
            return Optional.empty();
        }
        // Keeps the centre at least half the larger footprint side plus four blocks from the
        // sphere's routes.
        if (!PhyrexiaSpheres.clearOfRoutes(s, cx, cz, Math.max(size.getX(), size.getZ()) / 2.0 + 4.0)) {
            return Optional.empty();
        }
        // Only the FAIR_BASILICA sphere also checks its works, over the footprint box widened on
        // every side.
        if (s == PhyrexiaSpheres.Sphere.FAIR_BASILICA
                && !PhyrexiaSpheres.clearOfWorks(minX - 2, minZ - 2, minX + size.getX() + 1, minZ + size.getZ() + 1)) {
            return Optional.empty();
        }
        int[] xs = {minX, minX + size.getX() / 2, minX + size.getX() - 1};
        int[] zs = {minZ, minZ + size.getZ() / 2, minZ + size.getZ() - 1};
        int[] heights = new int[9];
        int n = 0;
        int wet = 0;
        for (int x : xs) {
            for (int z : zs) {
                // The surface value is rounded up before being offset from the sphere's bottom:
                // bottom 100 and surface 12.3 give 113.
                heights[n++] = s.bottom() + (int) Math.ceil(PhyrexiaSpheres.surface(s, x, z));
                if (PhyrexiaSpheres.wet(s, x, z)) {
                    wet++;
                }
            }
        }
        Templates.Ground ground = new Templates.Ground(heights, wet);
        if (!allowWater && wet > 1) {
            return Optional.empty();
        }
        if (ground.slope() > maxSlope) {
            return Optional.empty();
        }
        int floor = ground.median();
        int y = floor - v.ground();
        if (Templates.outOfWorld(ctx, y, size.getY())) {
            return Optional.empty();
        }
        // in a closed sphere the structure must stay two blocks below the ceiling
        if (!s.open() && y + size.getY() > s.bottom() + PhyrexiaSpheres.ceiling(s, cx, cz) - 2.0) {
            return Optional.empty();
        }
        // sample density on a coarse grid above the floor; refuse if more than a seventh is solid
        int solid = 0;
        int samples = 0;
        // Density is sampled only over the part of the template above its ground row.
        int above = size.getY() - v.ground();
        // The grid is 4 by 3 by 4, 48 samples: for a 16-wide footprint x offsets are 2, 6, 10 and
        // 14; with above = 20 the heights are floor plus 5, 10 and 15.
        for (int i = 0; i < 4; i++) {
            for (int j = 1; j <= 3; j++) {
                for (int k = 0; k < 4; k++) {
                    samples++;
                    if (PhyrexiaSpheres.density(minX + (int) ((i + 0.5) * size.getX() / 4.0),
                            floor + j * above / 4,
                            minZ + (int) ((k + 0.5) * size.getZ() / 4.0)) > 0) {
                        solid++;
                    }
                }
            }
        }
        // With 48 samples this allows up to six solid hits, since 7 × 7 = 49 exceeds 48 while 6 ×
        // 7 = 42 does not.
        if (solid * 7 > samples) {
            return Optional.empty();
        }
        return Optional.of(new GenerationStub(new BlockPos(cx, floor, cz),
                b -> b.addPiece(Templates.piece(ctx, element, rotation, minX, y, minZ, v.ground()))));
    }

    @Override
    public StructureType<?> type() {
        // Returns the registered type looked up at call time, so registration must have finished
        // before this is called.
        return ModStructures.LANDMARK.get();
    }
}
