/* Plain stand-in for Minecraft's Bootstrap: registers, once, the game's own world generation types that the shipped data names, before anything reads that data. */
package net.minecraft.server;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    /**
     * Minecraft's bootStrap also fills and freezes every other built-in registry, while this stub
     * registers only the entries below and leaves the registries unfrozen.
     */
    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        DensityFunctions.bootstrap(BuiltInRegistries.DENSITY_FUNCTION_TYPE);
        SurfaceRules.bootstrap(BuiltInRegistries.MATERIAL_CONDITION, BuiltInRegistries.MATERIAL_RULE);
        BiomeSource.bootstrap(BuiltInRegistries.BIOME_SOURCE);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, Identifier.withDefaultNamespace("noise"), NoiseBasedChunkGenerator.Type.CODEC);
        PlacedFeature.bootstrap(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE);
        Registry.register(BuiltInRegistries.STRUCTURE_TYPE, Identifier.withDefaultNamespace("jigsaw"), JigsawStructure.Type.TYPE);
        Registry.register(BuiltInRegistries.STRUCTURE_PLACEMENT, Identifier.withDefaultNamespace("random_spread"), RandomSpreadStructurePlacement.Type.TYPE);
        Registry.register(BuiltInRegistries.STRUCTURE_POOL_ELEMENT, Identifier.withDefaultNamespace("single_pool_element"), StructurePoolElementType.SINGLE);
        Registry.register(BuiltInRegistries.STRUCTURE_POOL_ELEMENT, Identifier.withDefaultNamespace("legacy_single_pool_element"), StructurePoolElementType.LEGACY);
    }
}
