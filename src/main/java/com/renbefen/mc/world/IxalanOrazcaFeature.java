/*
 * The Ixalan feature registered as renbefen:ixalan_orazca. Orazca itself, its terraces, lances,
 * arch and bridges, is built by the orazca structure's pieces, so placing this feature adds
 * nothing to a chunk. It names the arrival point of /planeswalk on Ixalan: the great arch's plaza,
 * as OrazcaStructure.ArchPiece gives it.
 */
package com.renbefen.mc.world;

import com.mojang.serialization.Codec;
import com.renbefen.mc.world.structure.OrazcaStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Ixalan's Orazca feature and the arrival point at its great arch. */
public final class IxalanOrazcaFeature extends Feature<NoneFeatureConfiguration> {

    public IxalanOrazcaFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** Places nothing: the city is the orazca structure's work. */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return false;
    }

    /** Where a player planeswalking to Ixalan stands: on the great arch's plaza. */
    public static BlockPos arrivalPoint(ServerLevel level) {
        return OrazcaStructure.ArchPiece.arrival();
    }
}
