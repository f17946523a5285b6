/*
 * Pregenerates chunks of configured areas at server start, then saves and stops the server, and
 * first runs the locate diagnostics on every start. onStarted reads RENBEFEN_PREGEN, fills QUEUE
 * with one Job per chunk, records total and start, sets running and starts a sprint. Each
 * post-tick, onTick drains part of the queue and times each chunk by dimension. When the queue is
 * empty it logs totals, stops sprinting, saves and halts. All shared state is static and is
 * touched only from these server event handlers.
 */
package com.renbefen.mc.dev;

import com.mojang.datafixers.util.Pair;
import com.renbefen.mc.RenbefenMod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Dev-only chunk pregeneration. With {@code RENBEFEN_PREGEN=dim;minX;minZ;maxX;maxZ[|...]}
 * in the environment, on server start this queues every chunk of those areas, generates them
 * a slice per tick (sprinting, so it is as fast as the machine allows), saves, and halts the server.
 */
@EventBusSubscriber(modid = "renbefen")
public final class Pregen {
    private Pregen() {}

    /**
     * The level travels with each chunk so that one queue can hold chunks of several dimensions.
     */
    private record Job(ServerLevel level, ChunkPos chunk) {}

    /**
     * Filled once in onStarted and polled from the head in onTick, so chunks generate in the order
     * the spec lists them.
     */
    private static final Deque<Job> QUEUE = new ArrayDeque<>();
    /**
     * Gates onTick. It turns true only after the queue is filled and false once the queue has
     * drained.
     */
    private static boolean running;
    /**
     * Queue size right after filling; onTick derives progress as total minus the remaining queue
     * size.
     */
    private static int total;
    /**
     * Counts both unknown dimensions at start and chunks whose generation throws.
     */
    private static int failed;
    // dimension -> [total ns, chunk count], accumulated as the queue drains
    private static final Map<String, long[]> TIMES = new LinkedHashMap<>();
    /**
     * Wall-clock milliseconds at queue fill, used for the overall duration in the final summary.
     */
    private static long start;

    @SubscribeEvent
    static void onStarted(ServerStartedEvent event) {
        // Runs before the pregen spec is checked, so locate works even when no pregeneration is
        // asked for.
        locate(event.getServer());
        String spec = System.getenv("RENBEFEN_PREGEN");
        if (spec == null || spec.isBlank()) return;
        MinecraftServer server = event.getServer();
        // Parts are separated by "|". For example, "minecraft:overworld;-2;-2;1;1" queues 4 × 4 =
        // 16 chunks of that dimension.
        for (String part : spec.trim().split("\\|")) {
            String[] p = part.trim().split(";");
            ServerLevel level = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, Identifier.parse(p[0])));
            // An unknown dimension counts as a failure, and the remaining parts are still
            // processed.
            if (level == null) {
                RenbefenMod.LOGGER.error("PREGEN FAILED: no dimension {}", p[0]);
                failed++;
                continue;
            }
            // The LinkedHashSet drops chunks repeated by overlapping rectangles within one part
            // while keeping insertion order.
            Set<ChunkPos> chunks = new LinkedHashSet<>();
            // each entry is "minX;minZ;maxX;maxZ" in chunk coordinates, inclusive
            for (int b = 1; b + 3 < p.length; b += 4) {
                int x0 = Integer.parseInt(p[b]);
                int z0 = Integer.parseInt(p[b + 1]);
                int x1 = Integer.parseInt(p[b + 2]);
                int z1 = Integer.parseInt(p[b + 3]);
                // Both bounds are inclusive. If x0 > x1 or z0 > z1, the rectangle adds nothing.
                for (int cx = x0; cx <= x1; cx++) {
                    for (int cz = z0; cz <= z1; cz++) chunks.add(new ChunkPos(cx, cz));
                }
            }
            chunks.forEach(c -> QUEUE.add(new Job(level, c)));
            RenbefenMod.LOGGER.info("PREGEN: {} chunks of {}", chunks.size(), p[0]);
        }
        // If no part queued anything, total is 0 and the first tick finds the queue empty and
        // halts at once.
        total = QUEUE.size();
        start = System.currentTimeMillis();
        running = true;
        // The very long sprint lets ticks run back to back. onTick ends it explicitly when the
        // queue drains.
        server.tickRateManager().requestGameToSprint(10_000_000);
    }

    /**
     * Dev-only locate. With {@code RENBEFEN_LOCATE=dim;entry[,entry..][|...]} at boot, logs for each
     * entry: a biome id's closest position, a {@code structure:id}'s nearest start, or for
     * {@code ground:x/z/radius} the ground heights sampled around that point.
     */
    static void locate(MinecraftServer server) {
        String spec = System.getenv("RENBEFEN_LOCATE");
        if (spec == null || spec.isBlank()) return;
        for (String part : spec.trim().split("\\|")) {
            String[] p = part.trim().split(";");
            ServerLevel level = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, Identifier.parse(p[0])));
            // Unlike pregen, an unknown dimension here is skipped without logging.
            if (level == null) continue;
            for (String biome : p[1].split(",")) {
                if (biome.startsWith("ground:")) {
                    // ground:x/z/radius -> heights every 16 blocks within the radius, logged as
                    // min, q1, median, q3, max beside the router's preliminary surface estimate
                    String[] g = biome.substring("ground:".length()).split("/");
                    int gx = Integer.parseInt(g[0]);
                    int gz = Integer.parseInt(g[1]);
                    int r = Integer.parseInt(g[2]);
                    ChunkGenerator generator = level.getChunkSource().getGenerator();
                    List<Integer> hs = new ArrayList<>();
                    // Samples a 16-block grid kept inside the circle. For r=32 that gives 13
                    // points: the centre, ±16 and ±32 on each axis, and the four (±16,±16)
                    // diagonals. For r=0 it gives only the centre.
                    for (int dx = -r; dx <= r; dx += 16) {
                        for (int dz = -r; dz <= r; dz += 16) {
                            if (dx * dx + dz * dz <= r * r) {
                                hs.add(generator.getBaseHeight(gx + dx, gz + dz,
                                        Heightmap.Types.OCEAN_FLOOR_WG,
                                        level, level.getChunkSource().randomState()));
                            }
                        }
                    }
                    // Sorting makes the quartiles plain index lookups. With 13 samples, q1,
                    // median, q3 and max are indices 3, 6, 9 and 12.
                    Collections.sort(hs);
                    // The router's preliminary surface is evaluated at y=0 so it can be compared
                    // with the generated base heights.
                    double estimate = level.getChunkSource().randomState()
                            .router().preliminarySurfaceLevel()
                            .compute(new DensityFunction.SinglePointContext(gx, 0, gz));
                    RenbefenMod.LOGGER.info("GROUND {} {} min {} q1 {} median {} q3 {} max {} (the router's preliminary surface there {})",
                            gx, gz, hs.get(0), hs.get(hs.size() / 4), hs.get(hs.size() / 2),
                            hs.get(3 * hs.size() / 4), hs.get(hs.size() - 1), Math.round(estimate));
                    continue;
                } else if (biome.startsWith("structure:")) {
                    // An unknown structure id yields an empty Optional, which leaves at null and
                    // logs "none".
                    Optional<Holder.Reference<Structure>> holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                            .get(ResourceKey.create(Registries.STRUCTURE,
                                    Identifier.parse(biome.substring("structure:".length()))));
                    long t0 = System.currentTimeMillis();
                    // Falls back to the world origin when the structure is unknown or none of its
                    // biomes is found.
                    BlockPos from = BlockPos.ZERO;
                    if (holder.isPresent()) {
                        // start the structure search from the closest biome the structure can generate in
                        Pair<BlockPos, Holder<Biome>> home = level.findClosestBiome3d(
                                h -> holder.get().value().biomes().contains(h), BlockPos.ZERO.atY(64), 6400, 64, 64);
                        if (home != null) from = home.getFirst();
                    }
                    Pair<BlockPos, Holder<Structure>> at = holder.isEmpty() ? null : level.getChunkSource().getGenerator()
                            .findNearestMapStructure(level, HolderSet.direct(holder.get()), from,
                                    searchChunks(), false);
                    // The timing covers both the biome search and the structure search.
                    long ms = System.currentTimeMillis() - t0;
                    if (at == null) {
                        RenbefenMod.LOGGER.info("LOCATE {} none ({} ms)", biome, ms);
                    } else {
                        RenbefenMod.LOGGER.info("LOCATE {} {} {} ({} ms)",
                                biome, at.getFirst().getX(), at.getFirst().getZ(), ms);
                    }
                    // Skips the plain-biome lookup below, which only entries without a prefix
                    // reach.
                    continue;
                }
                // a plain biome id: the closest position where it generates
                Pair<BlockPos, Holder<Biome>> found = level.findClosestBiome3d(
                        h -> h.is(Identifier.parse(biome)), BlockPos.ZERO.atY(64), 6400, 32, 64);
                if (found == null) {
                    RenbefenMod.LOGGER.info("LOCATE {} none", biome);
                } else {
                    RenbefenMod.LOGGER.info("LOCATE {} {} {}", biome, found.getFirst().getX(), found.getFirst().getZ());
                }
            }
        }
    }

    // how far the structure search looks, in chunks; override with RENBEFEN_LOCATE_CHUNKS
    private static int searchChunks() {
        String v = System.getenv("RENBEFEN_LOCATE_CHUNKS");
        // Defaults to 100 chunks when the variable is unset or blank.
        return v == null || v.isBlank() ? 100 : Integer.parseInt(v.trim());
    }

    @SubscribeEvent
    static void onTick(ServerTickEvent.Post event) {
        if (!running) return;
        long tickStart = System.currentTimeMillis();
        // Drain the queue for up to 500 ms a tick.
        while (!QUEUE.isEmpty() && System.currentTimeMillis() - tickStart < 500) {
            Job job = QUEUE.poll();
            long t0 = System.nanoTime();
            try {
                // Requesting FULL status with load=true blocks until the chunk is loaded or fully
                // generated.
                job.level().getChunk(job.chunk().x(), job.chunk().z(), ChunkStatus.FULL, true);
                // Only successful chunks are timed. Failures never enter TIMES, so per-dimension
                // counts can be below total.
                long[] t = TIMES.computeIfAbsent(job.level().dimension().identifier().toString(), k -> new long[2]);
                t[0] += System.nanoTime() - t0;
                t[1]++;
            } catch (RuntimeException e) {
                failed++;
                RenbefenMod.LOGGER.error("PREGEN FAILED: {} chunk {}: {}", job.level().dimension().identifier(),
                        job.chunk(), e.toString());
            }
            // done includes failed chunks. Progress is logged whenever it lands on a multiple of
            // 50, such as 50 or 100.
            int done = total - QUEUE.size();
            if (done % 50 == 0) {
                RenbefenMod.LOGGER.info("PREGEN: {}/{} chunks", done, total);
            }
        }
        if (QUEUE.isEmpty()) {
            long ms = System.currentTimeMillis() - start;
            RenbefenMod.LOGGER.info("PREGEN: done, {} chunks in {} s ({} ms a chunk), {} failed",
                    total, ms / 1000, ms / Math.max(1, total), failed);
            TIMES.forEach((dim, t) -> RenbefenMod.LOGGER.info("PREGEN TIME {}: {} chunks, {} ms a chunk",
                    dim, t[1], t[0] / 1_000_000 / Math.max(1, t[1])));
            MinecraftServer server = event.getServer();
            // Cleared first, so any tick that fires before the halt takes effect returns early
            // instead of repeating the shutdown.
            running = false;
            server.tickRateManager().stopSprinting();
            // Saving comes before halt so that the generated chunks are on disk.
            server.saveEverything(true, true, true);
            server.halt(false);
        }
    }
}
