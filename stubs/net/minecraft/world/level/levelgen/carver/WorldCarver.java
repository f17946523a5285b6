/* Plain stand-in for Minecraft's WorldCarver: only the members this mod calls; it carves nothing. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import org.apache.commons.lang3.mutable.MutableBoolean;

public abstract class WorldCarver<C> {
    protected WorldCarver(Codec<C> codec) {
    }

    protected boolean carveBlock(CarvingContext context, C configuration, ChunkAccess chunk,
            Function<BlockPos, Holder<Biome>> biomeGetter, CarvingMask mask, BlockPos.MutableBlockPos blockPos,
            BlockPos.MutableBlockPos helperPos, Aquifer aquifer, MutableBoolean hasGrass) {
        return false;
    }
}
