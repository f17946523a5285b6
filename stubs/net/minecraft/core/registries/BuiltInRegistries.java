/* Plain stand-in for Minecraft's BuiltInRegistries: plain registries that keep what is registered (the NeoForge DeferredRegister stand-in fills them); only the members this mod calls. */
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}
    /** Every built-in registry, by its key's identifier. */
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.withDefaultNamespace("root")));
    /**
     * ITEM, BLOCK and ENTITY_TYPE are plain registries here, so an unknown id gives null; in
     * Minecraft they are defaulted and give air, air and pig.
     */
    public static final Registry<Item> ITEM = add(Registries.ITEM);
    public static final Registry<Block> BLOCK = add(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT);
    /** The density function types, which DensityFunction.CODEC reads a function's type from. */
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE = add(Registries.DENSITY_FUNCTION_TYPE);
    // The other world generation types: the game's own registered by Bootstrap, the mod's by its deferred registers.
    public static final Registry<MapCodec<? extends SurfaceRules.ConditionSource>> MATERIAL_CONDITION = add(Registries.MATERIAL_CONDITION);
    public static final Registry<MapCodec<? extends SurfaceRules.RuleSource>> MATERIAL_RULE = add(Registries.MATERIAL_RULE);
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = add(Registries.BIOME_SOURCE);
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = add(Registries.CHUNK_GENERATOR);
    public static final Registry<Feature<?>> FEATURE = add(Registries.FEATURE);
    public static final Registry<WorldCarver<?>> CARVER = add(Registries.CARVER);
    public static final Registry<PlacementModifierType<?>> PLACEMENT_MODIFIER_TYPE = add(Registries.PLACEMENT_MODIFIER_TYPE);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = add(Registries.STRUCTURE_TYPE);
    public static final Registry<StructurePlacementType<?>> STRUCTURE_PLACEMENT = add(Registries.STRUCTURE_PLACEMENT);
    public static final Registry<StructurePoolElementType<?>> STRUCTURE_POOL_ELEMENT = add(Registries.STRUCTURE_POOL_ELEMENT);
    public static final Registry<MapCodec<? extends StructureProcessor>> STRUCTURE_PROCESSOR = add(Registries.STRUCTURE_PROCESSOR);

    /**
     * Registries here are never frozen, so registering later always succeeds; Minecraft freezes
     * its built-in registries after loading and throws on a later registration.
     */
    private static <T> Registry<T> add(ResourceKey<Registry<T>> key) { return Registry.register(REGISTRY, key.identifier(), new Registry<>(key)); }
}
