/*
 * Places one arc of a circular wall around a fixed, configured centre for each generating chunk.
 * The chunk's angle from the centre selects one of the equal arcs, and the arc's angle bounds, the
 * surface height at that chunk and a wall profile are handed to a SanctuaryWall piece. Every
 * placement shares the same centre, radius and wall spec, so arcs found from different chunks
 * belong to one ring.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.registry.ModStructures;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * A free-standing ring wall around a fixed centre, split into arcs; each placement builds the arc
 * whose angle range holds the chunk it was found from.
 */
public final class RingWallStructure extends Structure {

    /**
     * centre must be exactly two integers, x then z; radius is limited to 32..1024 and arcs to
     * 4..64.
     */
    public static final MapCodec<RingWallStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Codec.INT.listOf(2, 2).fieldOf("centre").forGetter(s -> s.centre),
            Codec.intRange(32, 1024).fieldOf("radius").forGetter(s -> s.radius),
            Codec.intRange(4, 64).fieldOf("arcs").forGetter(s -> s.arcs),
            SanctuaryWall.Spec.CODEC.fieldOf("wall").forGetter(s -> s.wall)
    ).apply(i, RingWallStructure::new));

    private final List<Integer> centre;
    private final int radius;
    private final int arcs;

    private final SanctuaryWall.Spec wall;

    public RingWallStructure(
            StructureSettings settings,
            List<Integer> centre,
            int radius,
            int arcs,
            SanctuaryWall.Spec wall) {
        super(settings);
        this.centre = List.copyOf(centre);
        this.radius = radius;
        this.arcs = arcs;
        this.wall = wall;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        int x = ctx.chunkPos().getMiddleBlockX();
        int z = ctx.chunkPos().getMiddleBlockZ();
        int cx = centre.get(0);
        int cz = centre.get(1);
        // With 8 arcs the step is π/4. A chunk due east of the centre has atan2 0, shifted by π to
        // π, which gives arc floor(4) = 4, spanning 0 to π/4.
        double step = 2 * Math.PI / arcs;
        int arc = Math.floorMod(
                (int) Math.floor((Math.atan2(z - cz, x - cx) + Math.PI) / step), arcs);
        double start = -Math.PI + arc * step;
        // The last arc ends exactly at π, so rounding in start + step cannot leave a gap at the
        // seam.
        double end = arc == arcs - 1 ? Math.PI : start + step;
        // The wall's base height is the surface at the chunk that placed this arc.
        int y = ctx.chunkGenerator().getFirstOccupiedHeight(
                x, z, Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
        // The arc is not passed here, so the profile is the same for every arc of the ring.
        int[] profile = SanctuaryWall.profile(ctx, cx, cz, radius, wall);
        return Optional.of(new GenerationStub(
                new BlockPos(x, y, z),
                builder -> builder.addPiece(
                        new SanctuaryWall(cx, cz, radius, y, wall, start, end, profile))));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.RING_WALL.get();
    }
}
