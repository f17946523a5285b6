/*
 * Rejects a placement position on New Phyrexia that lies within radius blocks of a drop between
 * spheres (PhyrexiaSpheres.clearOfRoutes, for the sphere holding the position's height) or, in the
 * Fair Basilica, of one of its works. The codec takes an optional radius (0 to 64, default 4).
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.registry.ModDensityFunctions;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/** Keeps a feature clear of New Phyrexia's routes and works. */
public final class PhyrexiaClearFilter extends PlacementFilter {
    public static final MapCodec<PhyrexiaClearFilter> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, 64).optionalFieldOf("radius", 4).forGetter(f -> f.radius)
    ).apply(i, PhyrexiaClearFilter::new));

    private final int radius;

    public PhyrexiaClearFilter(int radius) {
        this.radius = radius;
    }

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        int x = pos.getX(), z = pos.getZ();
        PhyrexiaSpheres.Sphere s = PhyrexiaSpheres.sphereAt(pos.getY());
        // Only the Fair Basilica holds works, as in PlaneLandmarkStructure's siting.
        return PhyrexiaSpheres.clearOfRoutes(s, x, z, radius)
                && (s != PhyrexiaSpheres.Sphere.FAIR_BASILICA
                    || PhyrexiaSpheres.clearOfWorks(x - radius, z - radius, x + radius, z + radius));
    }

    @Override
    public PlacementModifierType<?> type() {
        return ModDensityFunctions.PHYREXIA_CLEAR.get();
    }
}
