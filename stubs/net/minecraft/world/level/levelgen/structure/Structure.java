/* Plain stand-in for Minecraft's Structure: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    /** A structure file: the structure type its "type" names reads the rest. */
    public static final Codec<Structure> DIRECT_CODEC = BuiltInRegistries.STRUCTURE_TYPE.byNameCodec()
            .dispatch("type", Structure::type, StructureType::codec);
    public static final Codec<Holder<Structure>> CODEC = RegistryFileCodec.create(Registries.STRUCTURE, DIRECT_CODEC, false);

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    protected static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.settings);
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    public TerrainAdjustment terrainAdaptation() {
        return settings.terrainAdaptation();
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** The start in the context's chunk: the pieces of the spot this structure finds, where that spot passes the test (its biome fits). */
    public StructureStart generate(GenerationContext context, Predicate<BlockPos> fits) {
        // Minecraft tests the biome at the spot rather than the spot itself, and it returns
        // INVALID_START when the pieces come out empty. This stub instead returns a start with no
        // pieces that still names this structure; isValid is false for it.
        return findGenerationPoint(context).filter(stub -> fits.test(stub.position()))
                .map(stub -> new StructureStart(this, context.chunkPos(), stub.getPiecesBuilder().build()))
                .orElse(StructureStart.INVALID_START);
    }

    public abstract StructureType<?> type();

    public void afterPlace(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, PiecesContainer pieces) {
    }

    /** The biomes, the step and the terrain adaptation (the stand-in adapts no terrain); spawn overrides are not read. */
    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step, TerrainAdjustment terrainAdaptation) {
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes").forGetter(StructureSettings::biomes),
                GenerationStep.Decoration.CODEC.optionalFieldOf("step", GenerationStep.Decoration.SURFACE_STRUCTURES)
                        .forGetter(StructureSettings::step),
                TerrainAdjustment.CODEC.optionalFieldOf("terrain_adaptation", TerrainAdjustment.NONE)
                        .forGetter(StructureSettings::terrainAdaptation)
        ).apply(i, StructureSettings::new));
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, RandomState randomState,
            StructureTemplateManager structureTemplateManager, WorldgenRandom random, ChunkPos chunkPos,
            LevelHeightAccessor heightAccessor) {
    }

    /** Where a structure starts, and what adds its pieces. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        /**
         * Runs the consumer into a new builder on every call, so calling twice builds the pieces
         * twice. Minecraft's stub can also carry a builder that was filled beforehand.
         */
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}
