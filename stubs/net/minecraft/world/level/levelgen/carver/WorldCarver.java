/* Plain stand-in for Minecraft's WorldCarver: only the members this mod calls, and the codec of its configured form, which reads a configured carver file of its type; it carves nothing. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import org.apache.commons.lang3.mutable.MutableBoolean;

public abstract class WorldCarver<C> {
    private final MapCodec<ConfiguredWorldCarver<C>> configuredCodec;

    protected WorldCarver(Codec<C> codec) {
        this.configuredCodec = codec.fieldOf("config").xmap(c -> new ConfiguredWorldCarver<>(this, c), ConfiguredWorldCarver::config);
    }

    /** This carver with the configuration under "config". */
    public MapCodec<ConfiguredWorldCarver<C>> configuredCodec() {
        return configuredCodec;
    }

    protected boolean carveBlock(CarvingContext context, C configuration, ChunkAccess chunk,
            Function<BlockPos, Holder<Biome>> biomeGetter, CarvingMask mask, BlockPos.MutableBlockPos blockPos,
            BlockPos.MutableBlockPos helperPos, Aquifer aquifer, MutableBoolean hasGrass) {
        return false;
    }
}
