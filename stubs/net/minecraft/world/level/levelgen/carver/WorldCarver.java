/*
 * Plain stand-in for Minecraft's WorldCarver: only the members this mod calls, and the codec of its
 * configured form, which reads a configured carver file of its type. It carves plainly: a few
 * random walks of round (or, for a canyon, tall) hollows from the chunk they start in, handing
 * each block of the chunk being carved that a hollow takes to carveBlock.
 */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import org.apache.commons.lang3.mutable.MutableBoolean;

public abstract class WorldCarver<C extends CarverConfiguration> {
    private final MapCodec<ConfiguredWorldCarver<C>> configuredCodec;

    protected WorldCarver(Codec<C> codec) {
        this.configuredCodec = codec.fieldOf("config").xmap(c -> new ConfiguredWorldCarver<>(this, c), ConfiguredWorldCarver::config);
    }

    /** This carver with the configuration under "config". */
    public MapCodec<ConfiguredWorldCarver<C>> configuredCodec() {
        return configuredCodec;
    }

    /** How many walks start at once, how wide they are, and how much taller than wide. */
    protected abstract int walks(RandomSource random);
    protected abstract double width(RandomSource random);
    protected abstract double tallness();

    /** Carves into {@code chunk} the walks that start in {@code from}. */
    public void carve(ServerLevel level, C config, ChunkPos from, ChunkPos chunk, RandomSource random) {
        ChunkAccess access = level.getChunk(chunk.x(), chunk.z());
        Function<BlockPos, Holder<Biome>> biomes = level::getBiome;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(), helper = new BlockPos.MutableBlockPos();
        for (int n = walks(random); n > 0; n--) {
            double x = from.getMinBlockX() + random.nextInt(16), z = from.getMinBlockZ() + random.nextInt(16);
            double y = config.y.sample(random, level.getMinY(), level.getMaxY() - level.getMinY() + 1);
            double yaw = random.nextDouble() * Math.PI * 2, pitch = (random.nextDouble() - 0.5) / tallness(), width = width(random);
            int length = 48 + random.nextInt(48);
            for (int step = 0; step < length; step++) {
                double r = 1 + width * Math.sin(Math.PI * step / length), h = r * tallness();
                x += Math.cos(yaw) * Math.cos(pitch);
                y += Math.sin(pitch);
                z += Math.sin(yaw) * Math.cos(pitch);
                yaw += (random.nextDouble() - 0.5) * 0.4;
                pitch = pitch * 0.8 + (random.nextDouble() - 0.5) * 0.3 / tallness();
                if (x + r < chunk.getMinBlockX() || x - r > chunk.getMaxBlockX() || z + r < chunk.getMinBlockZ() || z - r > chunk.getMaxBlockZ()) continue;
                for (int bx = Math.max(chunk.getMinBlockX(), (int) Math.floor(x - r)); bx <= Math.min(chunk.getMaxBlockX(), x + r); bx++)
                    for (int bz = Math.max(chunk.getMinBlockZ(), (int) Math.floor(z - r)); bz <= Math.min(chunk.getMaxBlockZ(), z + r); bz++)
                        for (int by = Math.max(level.getMinY() + 1, (int) Math.floor(y - h)); by <= Math.min(level.getMaxY(), y + h); by++) {
                            double dx = (bx + 0.5 - x) / r, dy = (by + 0.5 - y) / h, dz = (bz + 0.5 - z) / r;
                            if (dx * dx + dy * dy + dz * dz < 1)
                                carveBlock(new CarvingContext(), config, access, biomes, new CarvingMask(), pos.set(bx, by, bz), helper, null, new MutableBoolean());
                        }
            }
        }
    }

    /** Hollows out one block: anything but air, bedrock and fluids. */
    protected boolean carveBlock(CarvingContext context, C configuration, ChunkAccess chunk,
            Function<BlockPos, Holder<Biome>> biomeGetter, CarvingMask mask, BlockPos.MutableBlockPos blockPos,
            BlockPos.MutableBlockPos helperPos, Aquifer aquifer, MutableBoolean hasGrass) {
        if (!(chunk.levelHeightAccessor instanceof Level level)) return false;
        BlockState s = level.getBlockState(blockPos);
        if (s.isAir() || s.is(Blocks.BEDROCK) || !s.getFluidState().isEmpty()) return false;
        return level.setBlock(blockPos, Blocks.CAVE_AIR.defaultBlockState(), 2);
    }
}
