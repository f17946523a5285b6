/*
 * Generates a village by letting a jigsaw structure choose the site and lay out the pieces, using
 * the preferred registry entry when it resolves and the configured one otherwise, after an
 * optional flatness and dryness check of the ground. The laid-out pieces are then rebuilt with
 * extra processor lists, and street pieces get their own paving list ahead of the general one.
 * When a wall spec is given, a wall style is drawn and jittered and a ring shape is drawn. Only
 * pieces inside that ring, and joined to the start piece when it is inside, are kept, and a
 * SanctuaryWall piece is added around them. The order of draws from ctx.random() decides which
 * style and shape a site gets.
 */
package com.renbefen.mc.world.structure;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.registry.ModStructures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.LegacySinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;

/** A stock village, found by its own rules, wearing a different skin — and, optionally, walled. */
public final class ReskinnedVillage extends Structure {

    /**
     * Only the settings and the village holder are required. wall_styles defaults to an empty
     * list, and max_rise, when given, must lie between 4 and 64.
     */
    public static final MapCodec<ReskinnedVillage> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Structure.CODEC.fieldOf("village").forGetter(s -> s.village),
            Identifier.CODEC.optionalFieldOf("prefer").forGetter(s -> s.prefer),
            StructureProcessorType.LIST_CODEC.optionalFieldOf("processors").forGetter(s -> s.processors),
            StructureProcessorType.LIST_CODEC.optionalFieldOf("street_processors")
                    .forGetter(s -> s.streets),
            SanctuaryWall.Spec.CODEC.optionalFieldOf("wall").forGetter(s -> s.wall),
            Codec.intRange(4, 64).optionalFieldOf("max_rise").forGetter(s -> s.maxRise),
            SanctuaryWall.Spec.CODEC.listOf().optionalFieldOf("wall_styles", List.of())
                    .forGetter(s -> s.wallStyles)
    ).apply(i, ReskinnedVillage::new));

    /**
     * Fallback base structure; it must resolve to a JigsawStructure or no village is placed.
     */
    private final Holder<Structure> village;
    /**
     * Registry id tried before village; an id missing from the structure registry falls through to
     * village.
     */
    private final Optional<Identifier> prefer;
    /**
     * General processors appended to every repainted piece.
     */
    private final Optional<Holder<StructureProcessorList>> processors;
    /**
     * Processors placed ahead of the general ones, on street pieces only.
     */
    private final Optional<Holder<StructureProcessorList>> streets;
    /**
     * Base wall style; its presence alone decides whether a wall is built and the pieces trimmed.
     */
    private final Optional<SanctuaryWall.Spec> wall;
    /**
     * Largest allowed height difference across the sampled site; when absent, the terrain check is
     * skipped.
     */
    private final Optional<Integer> maxRise;
    /**
     * Further styles drawn alongside wall; they are never used when wall is absent.
     */
    private final List<SanctuaryWall.Spec> wallStyles;

    public ReskinnedVillage(
            StructureSettings settings,
            Holder<Structure> village,
            Optional<Identifier> prefer,
            Optional<Holder<StructureProcessorList>> processors,
            Optional<Holder<StructureProcessorList>> streets,
            Optional<SanctuaryWall.Spec> wall,
            Optional<Integer> maxRise,
            List<SanctuaryWall.Spec> wallStyles) {
        super(settings);
        this.village = village;
        this.prefer = prefer;
        this.processors = processors;
        this.streets = streets;
        this.wall = wall;
        this.maxRise = maxRise;
        // Copied, so the stored list cannot be modified afterwards.
        this.wallStyles = List.copyOf(wallStyles);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // An unknown prefer id yields an empty Optional rather than an error, so village is used
        // instead.
        Optional<Holder<Structure>> forcedHolder = prefer
                .flatMap(id -> ctx.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                        .get(ResourceKey.create(Registries.STRUCTURE, id)));
        Structure base = forcedHolder.map(Holder::value).orElse(village.value());
        // Placement and pieces come from JigsawStructure.findGenerationPoint, so any other kind of
        // base places nothing.
        if (!(base instanceof JigsawStructure jigsaw)) {
            return Optional.empty();
        }

        // The terrain test runs before the jigsaw layout, so a rejected site never assembles
        // pieces.
        if (maxRise.isPresent() && !even(ctx, maxRise.get())) {
            return Optional.empty();
        }

        Optional<GenerationStub> stub = jigsaw.findGenerationPoint(ctx);
        if (stub.isEmpty() || (processors.isEmpty() && streets.isEmpty() && wall.isEmpty())) {
            // Nothing to change about the village itself: the stub stands as is.
            return stub;
        }

        // paving is a fresh ArrayList, so appending the general processors never changes the
        // holder's own list.
        List<StructureProcessor> extraProcessors = processors.map(h -> h.value().list())
                .orElse(List.<StructureProcessor>of());
        List<StructureProcessor> paving = new ArrayList<>(streets
                .map(h -> h.value().list())
                .orElse(List.<StructureProcessor>of()));
        paving.addAll(extraProcessors);
        // Street pieces take the street processors followed by the general ones; every other
        // piece takes only the general ones.
        StructurePiecesBuilder laid = stub.get().getPiecesBuilder();
        // The jigsaw's pieces are built once here so they can be measured, filtered and rebuilt;
        // the returned stubs add this fixed list rather than laying the village out again.
        var pieces = laid.build().pieces();
        // Registry-aware JSON ops are needed to encode and decode pool elements and processor
        // lists that refer to registry entries.
        RegistryOps<JsonElement> registryOps = RegistryOps.create(JsonOps.INSTANCE, ctx.registryAccess());

        var origin = stub.get().position();
        // Without a wall, every piece is kept and only repainted.
        if (wall.isEmpty()) {
            return Optional.of(new GenerationStub(origin, builder -> {
                for (StructurePiece piece : pieces) {
                    builder.addPiece(repaintedFor(piece, extraProcessors, paving, ctx, registryOps));
                }
            }));
        }

        // The wall is centred on the middle of the area the village's pieces cover.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // The bounds are inclusive block coordinates taken over all pieces, streets included.
        for (var piece : pieces) {
            BoundingBox box = piece.getBoundingBox();
            minX = Math.min(minX, box.minX());
            minZ = Math.min(minZ, box.minZ());
            maxX = Math.max(maxX, box.maxX());
            maxZ = Math.max(maxZ, box.maxZ());
        }
        // Integer division truncates toward zero: minX -10 and maxX 5 give cx -2.
        int cx = (minX + maxX) / 2;
        int cz = (minZ + maxZ) / 2;

        WorldgenRandom rnd = ctx.random();
        // The base wall is always an option, so the draw has at least one choice; with two extra
        // styles, each of the three is equally likely.
        List<SanctuaryWall.Spec> options = new ArrayList<>(List.of(wall.get()));
        options.addAll(wallStyles);
        SanctuaryWall.Spec chosen = options.get(rnd.nextInt(options.size()));
        // nextInt(6) adds 0 to 5 to height minus 2, so a height of 10 becomes 8 to 13, clamped to
        // 4..24. Tower spacing gets minus 8 plus 0 to 16, so 40 becomes 32 to 48, clamped to
        // 16..96.
        SanctuaryWall.Spec wallSpec = new SanctuaryWall.Spec(
                chosen.stone(),
                chosen.trim(),
                chosen.crystal(),
                chosen.glow(),
                Math.clamp(chosen.height() - 2 + rnd.nextInt(6), 4, 24),
                Math.clamp(chosen.towerEvery() - 8 + rnd.nextInt(17), 16, 96),
                chosen.margin());

        // The stretch lies in [0, 0.2), the angle in [0, π) and the wobble in [0, 0.05). These
        // draws follow the style draws, so reordering any call changes every later value for the
        // same site.
        SanctuaryWall.Shape shape = new SanctuaryWall.Shape(
                rnd.nextDouble() * STRETCH,
                rnd.nextDouble() * Math.PI,
                rnd.nextDouble() * WOBBLE,
                rnd.nextLong());

        // The inner radius follows the bulk of the houses, capped so that the wall with its margin
        // stays within 112 blocks at the shape's widest.
        int built = (int) ((112 - wallSpec.margin()) / shape.most());
        // The smaller of the size cap and the percentile reach wins, so a sprawling village is
        // trimmed rather than the wall growing.
        built = Math.min(built, round(pieces, cx, cz));
        // Pieces are tested against the inner radius built rather than radius, which keeps the
        // margin clear between the houses and the wall.
        List<StructurePiece> within = inside(pieces, cx, cz, built, shape);
        int radius = built + wallSpec.margin();
        // The wall's ground height is the Y of the jigsaw's start position.
        int groundY = origin.getY();
        // The course is computed once, during placement, and captured by the piece generator
        // below.
        int[] course = SanctuaryWall.profile(ctx, cx, cz, radius, wallSpec, shape);
        return Optional.of(new GenerationStub(origin, builder -> {
            for (StructurePiece piece : within) {
                builder.addPiece(repaintedFor(piece, extraProcessors, paving, ctx, registryOps));
            }
            builder.addPiece(new SanctuaryWall(cx, cz, radius, groundY, wallSpec, course, shape));
        }));
    }

    /** Street pieces take the paving processors; everything else takes the general ones. */
    private static StructurePiece repaintedFor(
            StructurePiece piece,
            List<StructureProcessor> everything,
            List<StructureProcessor> streets,
            GenerationContext ctx,
            RegistryOps<JsonElement> registryOps) {
        // With both lists empty the piece comes back unchanged; when only street processors are
        // set, non-street pieces keep their original element.
        List<StructureProcessor> mine = isStreet(piece) ? streets : everything;
        return mine.isEmpty() ? piece : repainted(piece, mine, ctx, registryOps);
    }

    /** Upper bound of the random stretch given to the wall's shape. */
    static final double STRETCH = 0.2;

    /** Upper bound of the random wobble given to the wall's shape. */
    static final double WOBBLE = 0.05;

    /** Radius of the sampled site around the chunk middle. */
    static final int SITE = 64;

    /**
     * Grid spacing. Points from -64 to 64 in steps of 16 form a 9 by 9 grid, and the 49 of them
     * inside the SITE circle are sampled.
     */
    static final int SITE_STEP = 16;

    /** Where the town reaches outward is taken at the 85th percentile of its houses. */
    static final double ROUND = 0.85;

    /**
     * Whether the ground around the chunk middle is level enough (a rise of at most {@code rise})
     * and mostly dry.
     */
    static boolean even(GenerationContext ctx, int rise) {
        int x0 = ctx.chunkPos().getMiddleBlockX();
        int z0 = ctx.chunkPos().getMiddleBlockZ();
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        int submerged = 0;
        int total = 0;
        for (int dx = -SITE; dx <= SITE; dx += SITE_STEP) {
            for (int dz = -SITE; dz <= SITE; dz += SITE_STEP) {
                // The corners of the square grid are skipped, so the sampled area is round.
                if (dx * dx + dz * dz > SITE * SITE) {
                    continue;
                }
                int[] column = Templates.heights(ctx, x0 + dx, z0 + dz);
                lowest = Math.min(lowest, column[1]);
                highest = Math.max(highest, column[1]);
                // A column counts as submerged when its first height is above its second; the rise
                // is measured on the second.
                if (column[0] > column[1]) {
                    submerged++;
                }
                // total is always 49 for this grid, so up to 9 submerged columns pass (45 <= 49)
                // and 10 fail (50 > 49).
                total++;
            }
        }
        // Refuse sites where more than one sampled point in five is under water.
        return highest - lowest <= rise && submerged * 5 <= total;
    }

    /** How far a piece's farthest corner reaches from the middle. */
    static double reach(StructurePiece piece, int cx, int cz) {
        // maxX + 1 and maxZ + 1 measure the outer edge of the last block: a box spanning 0..15
        // around the centre 0, 0 reaches hypot(16, 16), about 22.6.
        BoundingBox box = piece.getBoundingBox();
        double far = 0;
        for (int x : new int[] {box.minX(), box.maxX() + 1}) {
            for (int z : new int[] {box.minZ(), box.maxZ() + 1}) {
                far = Math.max(far, Math.hypot(x - cx, z - cz));
            }
        }
        return far;
    }

    /** Whether a piece stands wholly inside the shaped ring, every corner measured. */
    static boolean within(StructurePiece piece, int cx, int cz, int half, SanctuaryWall.Shape shape) {
        BoundingBox box = piece.getBoundingBox();
        for (int x : new int[] {box.minX(), box.maxX() + 1}) {
            for (int z : new int[] {box.minZ(), box.maxZ() + 1}) {
                // The allowed distance is half scaled by the shape's factor at that corner's
                // angle, so the ring can be nearer the middle in some directions than in others.
                if (Math.hypot(x - cx, z - cz) > half * shape.at(Math.atan2(z - cz, x - cx))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The radius that takes in most of the houses (pieces that are not streets and cover at least
     * 16 blocks), leaving out the farthest ones. With no such houses, every piece counts.
     */
    static int round(List<StructurePiece> pieces, int cx, int cz) {
        // Houses need a footprint of at least 16 blocks: 3 by 5 (15) is left out and 4 by 4
        // counts.
        List<StructurePiece> houses = pieces.stream()
                .filter(p -> !isStreet(p)
                        && p.getBoundingBox().getXSpan() * p.getBoundingBox().getZSpan() >= 16)
                .toList();
        // With 20 reaches, floor(20 × 0.85) = 17 selects the 18th smallest. With one reach, min(0,
        // 0) selects it.
        double[] reach = (houses.isEmpty() ? pieces : houses).stream()
                .mapToDouble(p -> reach(p, cx, cz))
                .sorted()
                .toArray();
        // The far tail is left out: the radius is the reach at the ROUND percentile.
        return (int) Math.ceil(reach[Math.min(reach.length - 1, (int) Math.floor(reach.length * ROUND))]);
    }

    /**
     * The pieces wholly inside the ring. When the start piece is among them, only those joined to
     * it, directly or through other kept pieces, remain, in their original order.
     */
    static List<StructurePiece> inside(
            List<StructurePiece> pieces, int cx, int cz, int half, SanctuaryWall.Shape shape) {
        // Each piece is tested on its own, and the original order is kept.
        List<StructurePiece> candidates =
                pieces.stream().filter(p -> within(p, cx, cz, half, shape)).toList();

        // Without the start piece inside there is nothing to connect to: every fitting piece stays.
        if (candidates.isEmpty() || candidates.getFirst() != pieces.getFirst()) {
            return candidates;
        }

        // This is a breadth-first flood from the start piece: each newly joined piece is in turn
        // checked against the pieces still remaining.
        var joined = new ArrayList<StructurePiece>(List.of(candidates.getFirst()));
        var remaining = new ArrayList<>(candidates.subList(1, candidates.size()));
        // An index loop is used because joined grows while it is being scanned.
        for (int i = 0; i < joined.size(); i++) {
            BoundingBox a = joined.get(i).getBoundingBox();
            Iterator<StructurePiece> walk = remaining.iterator();
            while (walk.hasNext()) {
                StructurePiece other = walk.next();
                BoundingBox b = other.getBoundingBox();
                // Boxes that overlap or lie within one block of each other count as joined.
                if (a.minX() - 1 <= b.maxX()
                        && b.minX() <= a.maxX() + 1
                        && a.minZ() - 1 <= b.maxZ()
                        && b.minZ() <= a.maxZ() + 1) {
                    joined.add(other);
                    walk.remove();
                }
            }
        }
        // Filtering the input again restores the original piece order, which joined does not keep.
        return pieces.stream().filter(joined::contains).toList();
    }

    /** A piece is a street when its single-pool template lies under a streets or roads path. */
    static boolean isStreet(StructurePiece piece) {
        // Only single-pool elements have a template location to inspect; every other element kind
        // is never a street.
        if (piece instanceof PoolElementStructurePiece pool
                && pool.getElement() instanceof SinglePoolElement single) {
            // A path such as village/plains/streets/corner_01 matches; a name that merely ends in
            // streets, without the trailing slash, does not.
            String path = single.getTemplateLocation().getPath();
            return path.contains("/streets/") || path.contains("/roads/");
        }
        return false;
    }

    /**
     * Reconstruct a piece from its own pool element with the extra processors appended to whatever
     * the element carried. Pieces this cannot repaint are returned untouched.
     */
    static StructurePiece repainted(
            StructurePiece piece,
            List<StructureProcessor> processors,
            GenerationContext ctx,
            RegistryOps<JsonElement> registryOps) {
        // Only single-pool pieces are rebuilt; every other element kind passes through unchanged.
        if (!(piece instanceof PoolElementStructurePiece pool)
                || !(pool.getElement() instanceof SinglePoolElement single)) {
            return piece;
        }
        try {
            // Encoding the element is how its current processor list is read back here.
            JsonElement encoded = StructurePoolElement.CODEC
                    .encodeStart(registryOps, single)
                    .getOrThrow();
            List<StructureProcessor> merged = new ArrayList<>();
            // Without a processors field, only the new processors are used.
            JsonElement existing = encoded.getAsJsonObject().get("processors");
            if (existing != null) {
                merged.addAll(StructureProcessorType.LIST_CODEC
                        .parse(registryOps, existing)
                        .getOrThrow()
                        .value()
                        .list());
            }
            // They are appended after the existing ones, so the template's own processors run
            // first.
            merged.addAll(processors);
            // A direct holder wraps the merged list, since it is not a registered entry.
            Holder<StructureProcessorList> list = Holder.direct(
                    new StructureProcessorList(merged));
            String location = single.getTemplateLocation().toString();
            // Legacy elements are rebuilt as legacy and others as single, and the original
            // projection is reapplied.
            StructurePoolElement element = (single instanceof LegacySinglePoolElement
                            ? StructurePoolElement.legacy(location, list)
                            : StructurePoolElement.single(location, list))
                    .apply(single.getProjection());
            // Position, ground delta, rotation and box are copied, so the rebuilt piece fills
            // exactly the same space; the liquid settings are the jigsaw default, not taken from
            // the original piece.
            PoolElementStructurePiece out = new PoolElementStructurePiece(
                    ctx.structureTemplateManager(),
                    element,
                    pool.getPosition(),
                    pool.getGroundLevelDelta(),
                    pool.getRotation(),
                    pool.getBoundingBox(),
                    JigsawStructure.DEFAULT_LIQUID_SETTINGS);
            // Junctions are copied one by one onto the new piece.
            pool.getJunctions().forEach(out::addJunction);
            return out;
        } catch (RuntimeException e) {
            // Any encode, decode or construction failure is logged and the unchanged piece is
            // kept, so one bad element never cancels the village.
            RenbefenMod.LOGGER.warn("Couldn't repaint village piece {}: {}", single, e.getMessage());
            return piece;
        }
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.RESKINNED_VILLAGE.get();
    }

}
