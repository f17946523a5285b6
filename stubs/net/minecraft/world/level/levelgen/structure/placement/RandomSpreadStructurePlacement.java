/* Plain stand-in for Minecraft's RandomSpreadStructurePlacement: only the members this mod calls; the world is cut into squares of spacing chunks, and each square's start lies at a spot drawn from the seed, the square and the salt, at least separation chunks short of the square's far sides. */
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.Random;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    public static final class Type {
        public static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> placementCodec(i).and(i.group(
                Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
                Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
                RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR).forGetter(RandomSpreadStructurePlacement::spreadType)
        )).apply(i, RandomSpreadStructurePlacement::new));
        public static final StructurePlacementType<RandomSpreadStructurePlacement> TYPE = () -> CODEC;
    }

    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, Optional<ExclusionZone> exclusionZone, int spacing, int separation,
            RandomSpreadType spreadType) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public RandomSpreadType spreadType() {
        return spreadType;
    }

    /** The chunk of the start of the spacing-square holding the chunk. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int squareX = Math.floorDiv(chunkX, spacing), squareZ = Math.floorDiv(chunkZ, spacing);
        Random random = new Random(seed + squareX * 341873128712L + squareZ * 132897987541L + salt());
        int room = Math.max(1, spacing - separation);
        return new ChunkPos(squareX * spacing + random.nextInt(room), squareZ * spacing + random.nextInt(room));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos at = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return at.x() == chunkX && at.z() == chunkZ;
    }

    @Override
    public StructurePlacementType<?> type() {
        return Type.TYPE;
    }
}
