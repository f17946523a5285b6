/* Plain stand-in for Minecraft's ChunkGenerator: only the members this mod calls. It generates nothing but, when given one, a flat floor: heights and columns come from the blocks in the level it is asked about. */
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import org.jspecify.annotations.Nullable;

public class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();
    private final @Nullable BlockState floor;

    public ChunkGenerator() { this(null); }
    /** A generator that lays each chunk, when first fetched, a one-block floor of this block just below sea level. */
    public ChunkGenerator(@Nullable BlockState floor) { this.floor = floor; }

    /** Lays the floor of chunk (x, z) in the level, if this generator has one. */
    public void generate(LevelAccessor level, int chunkX, int chunkZ) {
        if (floor == null) return;
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) level.setBlock(new BlockPos(chunkX * 16 + x, getSeaLevel() - 1, chunkZ * 16 + z), floor, 2);
    }

    public BiomeSource getBiomeSource() { return biomeSource; }
    public int getSeaLevel() { return 63; }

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
    public @Nullable Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos from, int radius, boolean skipKnown) {
        return null;
    }
}
