/* Plain stand-in for Minecraft's ConfiguredWorldCarver: a carver with its configuration, as a configured carver file gives it. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

public record ConfiguredWorldCarver<C extends CarverConfiguration>(WorldCarver<C> worldCarver, C config) {
    /** How many chunks a carving reaches from the chunk it starts in. */
    public static final int REACH = 4;

    public static final Codec<ConfiguredWorldCarver<?>> DIRECT_CODEC = BuiltInRegistries.CARVER.byNameCodec()
            .dispatch("type", ConfiguredWorldCarver::worldCarver, WorldCarver::configuredCodec);

    /** Carves into {@code chunk} what starts in {@code from}, if the chunk's draw starts one there. */
    public void carve(ServerLevel level, ChunkPos from, ChunkPos chunk, RandomSource random) {
        if (random.nextFloat() < config.probability) worldCarver.carve(level, config, from, chunk, random);
    }
}
