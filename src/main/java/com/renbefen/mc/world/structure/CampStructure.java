/*
 * Rolls a camp around a chunk's middle: an optional centre piece first, then a ring of tents at
 * jittered, evenly spread angles. Each tent's template is chosen by weight and turned toward the
 * centre. place fits one site by sizing the rotated template, sampling the ground under its
 * footprint and rejecting poor sites. All fitting and random draws finish before the stub is
 * returned; its generator only turns each kept site into a piece, in placement order.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.registry.ModStructures;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * A camp: a ring of tents around an optional centre piece. The tent count, the ring radius and
 * the angles are rolled from the generation random, and each tent is turned to face the centre.
 * Sites on void, water or too steep ground are dropped; the camp is abandoned when the centre
 * piece does not fit or too few pieces fit.
 */
public final class CampStructure extends Structure {

    /**
     * tents needs 1 to 16 entries, while centre, counts, ring radii and slope are optional with
     * the defaults shown.
     */
    public static final MapCodec<CampStructure> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    settingsCodec(i),
                    Templates.Entry.CODEC.listOf(1, 16).fieldOf("tents").forGetter(s -> s.tents),
                    Templates.Entry.CODEC.optionalFieldOf("centre").forGetter(s -> s.centre),
                    Codec.intRange(2, 12).optionalFieldOf("min_tents", 3).forGetter(s -> s.minTents),
                    Codec.intRange(2, 12).optionalFieldOf("max_tents", 6).forGetter(s -> s.maxTents),
                    Codec.intRange(4, 64).optionalFieldOf("min_ring", 9).forGetter(s -> s.minRing),
                    Codec.intRange(4, 64).optionalFieldOf("max_ring", 15).forGetter(s -> s.maxRing),
                    Codec.intRange(0, 32).optionalFieldOf("max_slope", 3).forGetter(s -> s.maxSlope)
            ).apply(i, CampStructure::new));

    private final List<Templates.Entry> tents;
    private final Optional<Templates.Entry> centre;
    private final int minTents;
    private final int maxTents;
    private final int minRing;
    private final int maxRing;
    private final int maxSlope;

    public CampStructure(StructureSettings settings, List<Templates.Entry> tents,
                         Optional<Templates.Entry> centre, int minTents, int maxTents,
                         int minRing, int maxRing, int maxSlope) {
        super(settings);
        this.tents = tents;
        this.centre = centre;
        this.minTents = minTents;
        // Raising a maximum below its minimum keeps the nextInt bounds at least 1. For example,
        // min_tents 5 with max_tents 3 always rolls 5 tents.
        this.maxTents = Math.max(minTents, maxTents);
        this.minRing = minRing;
        this.maxRing = Math.max(minRing, maxRing);
        this.maxSlope = maxSlope;
    }

    /**
     * Everything needed to build one piece later: the template element, its rotation, the
     * footprint's minimum corner and the y it is placed at.
     */
    private record Placed(Templates.Entry entry, SinglePoolElement element, Rotation rotation,
                          int minX, int y, int minZ) {
    }

    /** Placement math for one site; empty when it would dangle footprint off cliffs, water or the void. */
    private Optional<Placed> place(GenerationContext ctx, Templates.Entry entry, int x, int z,
                                   Direction toward) {
        SinglePoolElement element = Templates.element(entry, StructureTemplatePool.Projection.RIGID, ctx);
        // A null toward, used only for the centre piece, draws a random rotation from the
        // generation random; tents take the rotation that turns their door toward the centre.
        Rotation rotation = toward == null
                ? Rotation.getRandom(ctx.random()) : Templates.facing(entry.door(), toward);
        Vec3i size = Templates.size(ctx, element, rotation);
        // Halving the rotated size centres the footprint on (x, z). For example, a 7 by 5
        // footprint at x 100, z 40 starts at 97, 38.
        int minX = x - size.getX() / 2;
        int minZ = z - size.getZ() / 2;
        Templates.Ground ground = Templates.ground(ctx, minX, minZ, size.getX(), size.getZ());
        // A single water sample is tolerated, but any void sample rejects the site.
        if (ground.voidSamples() > 0 || ground.waterSamples() > 1 || ground.slope() > this.maxSlope) {
            return Optional.empty();
        }
        // Lowers the template by the entry's ground offset so its ground line sits at the median
        // sampled height; the result must still fit in the world's height limits.
        int y = ground.median() - entry.ground();
        if (Templates.outOfWorld(ctx, y, size.getY())) {
            return Optional.empty();
        }
        return Optional.of(new Placed(entry, element, rotation, minX, y, minZ));
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        RandomSource r = ctx.random();
        int cx = ctx.chunkPos().getMiddleBlockX();
        int cz = ctx.chunkPos().getMiddleBlockZ();
        List<Placed> placed = new ArrayList<>();

        // The centre piece first; if it does not fit, there is no camp.
        if (this.centre.isPresent()) {
            Optional<Placed> fire = place(ctx, this.centre.get(), cx, cz, null);
            if (fire.isEmpty()) {
                return Optional.empty();
            }
            placed.add(fire.get());
        }
        // Uniform over [minTents, maxTents], which is 3 to 6 with the defaults.
        int n = this.minTents + r.nextInt(this.maxTents - this.minTents + 1);
        double start = r.nextDouble() * 2.0 * Math.PI;
        for (int k = 0; k < n; k++) {
            // Angles are spaced 2π/n apart from a random start, each shifted by up to ±0.25
            // radians; with n = 4, tents sit roughly a quarter turn apart.
            double a = start + k * 2 * Math.PI / n + (r.nextDouble() - 0.5) * 0.5;
            // Each tent rolls its own radius, so the ring is uneven.
            int ring = this.minRing + r.nextInt(this.maxRing - this.minRing + 1);
            int x = cx + (int) Math.round(Math.cos(a) * ring);
            int z = cz + (int) Math.round(Math.sin(a) * ring);
            // The horizontal vector from the tent back to the centre, reduced to the nearest
            // compass direction; a tent east of the centre faces west.
            Direction toward = Direction.getApproximateNearest(cx - x, 0, cz - z);
            Templates.Entry entry = Templates.pick(this.tents, Templates.Entry::weight, r);
            // A tent that does not fit is dropped, and its angle slot stays empty with no retry.
            place(ctx, entry, x, z, toward).ifPresent(placed::add);
        }
        // At least two tents must fit, besides the centre piece if there is one.
        if (placed.size() < (this.centre.isPresent() ? 3 : 2)) {
            return Optional.empty();
        }
        // Adding the ground offset back gives the ground height under the first kept site: the
        // centre piece when present, otherwise the first tent that fit.
        int y = placed.get(0).y() + placed.get(0).entry().ground();
        // Pieces are built from the stored element, rotation and corner, so no further random
        // draws happen in this generator.
        return Optional.of(new GenerationStub(new BlockPos(cx, y, cz), b -> {
            for (Placed site : placed) {
                StructurePiece piece = Templates.piece(ctx, site.element(), site.rotation(),
                        site.minX(), site.y(), site.minZ(), site.entry().ground());
                b.addPiece(piece);
            }
        }));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.CAMP.get();
    }
}
