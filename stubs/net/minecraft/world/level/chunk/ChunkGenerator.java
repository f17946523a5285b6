/* Plain stand-in for Minecraft's ChunkGenerator: only the members this mod calls. A plain generator generates nothing but, when given one, a flat floor (the overworld's, whose generation is the game's own data): heights and columns come from the blocks in the level it is asked about. */
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.jspecify.annotations.Nullable;

public class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = BuiltInRegistries.CHUNK_GENERATOR.byNameCodec()
            .dispatch("type", ChunkGenerator::codec, c -> c);

    protected final BiomeSource biomeSource;
    private final @Nullable BlockState floor;

    public ChunkGenerator() { this(null); }
    /** A generator that lays each chunk, when first fetched, a one-block floor of this block just below sea level. */
    public ChunkGenerator(@Nullable BlockState floor) { this(new BiomeSource(), floor); }
    /** A generator that lays that floor with the biomes of this source. */
    public ChunkGenerator(BiomeSource biomeSource, @Nullable BlockState floor) {
        this.biomeSource = biomeSource;
        this.floor = floor;
    }

    protected MapCodec<? extends ChunkGenerator> codec() { return MapCodec.unit(this); }

    /** Generates the terrain of chunk (x, z) in the level: here the floor, if this generator has one. */
    public void generate(ServerLevel level, int chunkX, int chunkZ) {
        if (floor == null) return;
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) level.setBlock(new BlockPos(chunkX * 16 + x, getSeaLevel() - 1, chunkZ * 16 + z), floor, 2);
    }

    /** Places the structures and features of chunk (x, z), once the terrain around it stands: here none. */
    public void decorate(ServerLevel level, int chunkX, int chunkZ) {}

    public BiomeSource getBiomeSource() { return biomeSource; }
    public int getSeaLevel() { return 63; }
    public int getMinY() { return -64; }
    public int getGenDepth() { return 384; }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return level instanceof LevelReader r ? r.getHeight(type, x, z) : level.getMinY();
    }
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return getBaseHeight(x, z, type, level, random) - 1;
    }
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.getMaxY() - level.getMinY() + 1];
        for (int i = 0; i < column.length; i++)
            column[i] = level instanceof BlockGetter g ? g.getBlockState(new BlockPos(x, level.getMinY() + i, z)) : Blocks.AIR.defaultBlockState();
        return new NoiseColumn(level.getMinY(), column);
    }
    /** The structure starts whose pieces may reach chunk (x, z): here none. */
    public List<StructureStart> startsNear(ServerLevel level, int chunkX, int chunkZ) { return List.of(); }
    public @Nullable Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos from, int radius, boolean skipKnown) {
        return null;
    }
}
