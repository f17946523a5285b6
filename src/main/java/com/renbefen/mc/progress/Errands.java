/*
 * Runs a fetch errand's cache from choosing a spot to finding it. target picks a point in a
 * distance ring whose biome suits the errand's spot, and giveMap hands the player a circled map.
 * Every 40 ticks onTick reads the open errand's spec string. Once the player comes within FAR
 * blocks of the target, hide places a chest holding the card, tags it with the player's UUID and
 * writes its packed position back into the spec. After that, ticks only draw particles, and
 * opening or breaking that exact chest advances the mission while other players are turned away.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.mission.Mission;
import com.renbefen.mc.core.mission.MissionLog;
import com.renbefen.mc.core.mission.Radiant;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModAttachments;

import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Fetch errands: hides the errand's card in a chest near its target, marks it, and advances the mission when the player opens or breaks it. */
@EventBusSubscriber(modid = "renbefen")
public final class Errands {

    /** Radius of the circled errand map. */
    static final int MAP_RADIUS = 40;
    /** How far the drawn circle may drift from the true spot. */
    static final int MAP_DRIFT = 18;
    static final int NEAR = 64;
    /** Search radius around the target for a spot matching the errand. */
    static final int SEARCH = 30;
    /** Search radius for fallbacks, and how near the player must come before the cache is hidden. */
    static final int FAR = 64;
    /** Deepest water, in blocks, an underwater spot may lie in. */
    static final int DIVE = 12;
    static final int COVER = 6;
    /** How far below the surface a cave is searched for. */
    static final int DEEPEST = 40;
    /** Distance within which a placed cache shows its particles. */
    static final int GLIMMER = 96;

    private Errands() {
    }

    /** Biomes counted as open water. */
    private static final Set<String> WATER = Set.of("ocean", "deep_ocean", "frozen_ocean",
            "deep_frozen_ocean", "lukewarm_ocean", "deep_lukewarm_ocean", "warm_ocean",
            "cold_ocean", "deep_cold_ocean", "river", "frozen_river");

    /** Persistent-data key naming the player a cache was hidden for. */
    static final String OWNER = "renbefen_errand_owner";

    /** Picks a target spot for an errand: a random point in the errand's distance ring whose biome suits its spot. */
    static Optional<BlockPos> target(ServerLevel level, BlockPos from, Mission m, RandomSource rng) {
        // Ring bounds come from the objective, defaulting to 120 and 320 blocks; a non-numeric
        // value makes parseInt throw.
        int min = Integer.parseInt(m.objective().where("min", "120"));
        // Clamping keeps the ring valid: with min 200 and max 150, max becomes 200 and every try
        // lies exactly 200 blocks out.
        int max = Math.max(min, Integer.parseInt(m.objective().where("max", "320")));
        String spot = m.objective().where("spot", "bush");
        boolean shore = spot.equals("shore"); // prefer beach, shore or marsh biomes
        boolean wet = spot.equals("underwater"); // prefer water or marsh biomes
        // Each try redraws angle and distance, so the point is uniform in angle but denser near
        // the inner edge in area. After 16 tries the shore rule is dropped, and after 24 the
        // underwater rule is dropped.
        for (int tries = 0; tries < 32; tries++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            double distance = min + rng.nextDouble() * (max - min);
            int x = from.getX() + (int) Math.round(Math.cos(angle) * distance);
            int z = from.getZ() + (int) Math.round(Math.sin(angle) * distance);
            // The biome is sampled at sea level plus 4, in quart coordinates (4-block cells), from
            // the generator rather than from loaded chunks, so the column need not be loaded.
            Holder<Biome> biome = level.getUncachedNoiseBiome(
                    QuartPos.fromBlock(x), QuartPos.fromBlock(level.getSeaLevel() + 4), QuartPos.fromBlock(z));
            String id = biome.unwrapKey().map(key -> key.identifier().getPath()).orElse("");
            // Only the last path segment is compared, so a foldered id matches by its final name.
            // An unregistered holder yields "", which counts as neither water nor marsh.
            String name = id.substring(id.lastIndexOf('/') + 1);
            boolean water = WATER.contains(name);
            boolean marsh = name.contains("swamp") || name.contains("mangrove") || name.contains("marsh");
            // For underwater spots, water or marsh is required until try 24. For every other spot,
            // an open-water biome is always rejected, even on late tries.
            if (!(wet ? water || marsh || tries >= 24 : !water)) continue;  // later tries accept any biome for underwater
            if (!shore || tries >= 16 || name.contains("beach") || name.contains("shore") || marsh) {
                // The Y is simply sea level; hide later finds the real height from heightmaps
                // using only x and z.
                return Optional.of(new BlockPos(x, level.getSeaLevel(), z));
            }
        }
        // All 32 tries missed, for example a shore errand started deep inland where every sample
        // is ocean.
        return Optional.empty();
    }

    /** Gives the player a map with the errand's spot circled. */
    static void giveMap(ServerPlayer p, Mission m, BlockPos spot) {
        // Only server-side players get a map; otherwise nothing is given and no message is sent.
        if (!(p.level() instanceof ServerLevel level)) return;
        // The circle is drawn MAP_RADIUS wide and offset by up to MAP_DRIFT, so the spot lies
        // somewhere inside it rather than at its centre.
        ItemStack map = MissionMaps.circled(level, spot, p.getRandom(), MAP_RADIUS, MAP_DRIFT);
        Optional<String> depth = Radiant.depth(m);
        map.set(DataComponents.ITEM_NAME, MissionMaps.named(
                Component.translatable("renbefen.mission.place_map_name", m.title()), depth));
        // A full inventory drops the map at the player's feet instead of losing it.
        if (!p.getInventory().add(map)) p.drop(map, false);
        p.sendSystemMessage(Component.translatable("renbefen.errand.map_given", m.title())
                .withStyle(ChatFormatting.GOLD));
        // The depth hint is sent as a second line only when the mission has one.
        depth.ifPresent(d -> p.sendSystemMessage(
                Component.translatable("renbefen.mission.lies." + d).withStyle(ChatFormatting.GOLD)));
    }

    /**
     * Bundles the mission with its key in the player's mission log and the raw spec string, which
     * holds the target and, once hidden, the cache position.
     */
    private record Out(Mission mission, String key, String spec) {
    }

    /** The player's open fetch errand on their current plane, if any. */
    private static Optional<Out> out(ServerPlayer p) {
        // Requires, in order: a current plane, an open radiant key for that plane, and that
        // plane's radiant mission being of type fetch. Any miss gives empty, so every caller
        // silently does nothing.
        Optional<String> plane = Missions.planeOf(p);
        if (plane.isEmpty()) return Optional.empty();
        MissionLog log = Missions.log(p);
        Optional<String> key = log.radiantOpen(plane.get());
        if (key.isEmpty()) return Optional.empty();
        String spec = log.radiant().get(key.get());
        return Missions.radiantOf(p, plane.get())
                .filter(m -> m.objective().type().equals("fetch"))
                .map(m -> new Out(m, key.get(), spec));
    }

    @SubscribeEvent
    static void onTick(PlayerTickEvent.Post event) {
        // Runs once every 40 ticks at tick count 7, 47, 87 and so on, spreading the work rather
        // than checking every tick.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 40 != 7) return;
        if (!(p.level() instanceof ServerLevel level)) return;
        var errand = out(p);
        if (errand.isEmpty()) return;
        // The target is read as an int array of x then z; a spec without one leaves nothing to do.
        var target = Radiant.target(errand.get().spec());
        if (target.isEmpty()) return;
        // Once the cache is placed, mark it with particles while the player is within range.
        var cache = Radiant.cache(errand.get().spec());
        // A recorded cache means the chest already exists, so the tick only marks it and returns;
        // hide never runs twice for the same spec.
        if (cache.isPresent()) {
            BlockPos at = BlockPos.of(cache.get());
            // Squared distances avoid a square root: 96 squared is 9216. The loaded check keeps
            // the particle code from touching an unloaded chunk.
            if (at.distSqr(p.blockPosition()) < (double) GLIMMER * GLIMMER && level.isLoaded(at)) {
                glimmer(level, p, at);
            }
            return;
        }
        int tx = target.get()[0];
        int tz = target.get()[1];
        double dx = p.getX() - tx, dz = p.getZ() - tz;
        // Only horizontal distance counts, so a player far above or below the target still
        // triggers the hiding.
        if (dx * dx + dz * dz > (double) FAR * FAR) return; // too far to hide the cache yet
        // Block coordinates shift right by 4 to give chunk coordinates; the chest is placed only
        // into a chunk already loaded.
        if (!level.hasChunk(tx >> 4, tz >> 4)) return;    // target chunk not loaded
        BlockPos chest = hide(level, tx, tz, errand.get().mission(), p.getRandom());
        // The owner tag reserves the chest for this player; othersCache reads it and found clears
        // it.
        if (level.getBlockEntity(chest) instanceof ChestBlockEntity box) {
            box.getPersistentData().putString(OWNER, p.getUUID().toString());
            box.setChanged();
        }
        // Packing the chest position into a long and storing it in the spec is what stops later
        // ticks from hiding again. found compares against this same long.
        p.setData(ModAttachments.MISSIONS,
                Missions.log(p).respec(errand.get().mission(), Radiant.withCache(errand.get().spec(), chest.asLong())));
    }

    /** Shows a column of particles above the cache, and another at the surface if the cache lies deep below it. */
    private static void glimmer(ServerLevel level, ServerPlayer p, BlockPos at) {
        // The first column starts one block above the chest, so it rises out of the lid.
        glimmer(level, p, at.getX(), at.getY() + 1, at.getZ());
        // If the cache lies well below the surface, repeat the column at the surface too.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, at.getX(), at.getZ());
        // A second column is added only if the surface is more than 3 blocks above the chest: a
        // chest at y 40 under ground at y 70 also glows at y 70.
        if (top > at.getY() + 3) glimmer(level, p, at.getX(), top, at.getZ());
    }

    /** One column of end-rod particles climbing from {@code y}. */
    private static void glimmer(ServerLevel level, ServerPlayer p, int x, int y, int z) {
        // Bursts rise at y+0.2, 1.8, 3.4 and 5.0, four in all, each of two particles.
        for (double h = y + 0.2; h < y + 6; h += 1.6) {
            // Particles are sent to this player only; the forced flag lets them show at long
            // range.
            level.sendParticles(p, ParticleTypes.END_ROD, true, false,
                    x + 0.5, h, z + 0.5, 2, 0.15, 0.5, 0.15, 0.01);
        }
    }

    /** Tests one column for a hiding place; null if there is none. */
    @FunctionalInterface
    private interface Column {
        BlockPos at(int x, int z);
    }

    /** Searches rings outward from (tx,tz) up to {@code reach}, skipping unloaded chunks, for the first column that yields a position. */
    private static BlockPos nearest(ServerLevel level, int tx, int tz, int reach, Column column) {
        // Rings are squares of Chebyshev radius r, so r = 0 tests the target column itself. Within
        // a ring the scan runs by ascending x, then ascending z, and that order breaks ties
        // between equally near columns.
        for (int r = 0; r <= reach; r++) {
            for (int x = tx - r; x <= tx + r; x++) {
                for (int z = tz - r; z <= tz + r; z++) {
                    // Each ring loops over its whole square and skips the interior, so the cost
                    // grows with the square of the reach, about 61 by 61 columns at SEARCH.
                    if (Math.max(Math.abs(x - tx), Math.abs(z - tz)) != r) continue;
                    // Unloaded chunks are skipped, never loaded, so the result depends on what is
                    // loaded around the player.
                    if (!level.hasChunk(x >> 4, z >> 4)) continue;
                    BlockPos at = column.at(x, z);
                    if (at != null) return at;
                }
            }
        }
        // No column in reach yielded a position.
        return null;
    }

    /**
     * Hides the errand's chest at its spot, as close to (tx,tz) as the land allows:
     * {@code bush}, {@code rock}, {@code flowers}, {@code mushroom}, {@code tree}, {@code shore}, {@code underwater}, {@code underground}.
     * Falls back to any seabed, a cave or dug chamber, then plain dry ground, then the ocean floor at the target.
     */
    public static BlockPos hide(ServerLevel level, int tx, int tz, Mission m, RandomSource rng) {
        // An objective with no spot is treated as a bush errand.
        String spot = m.objective().where("spot", "bush");
        // The spot's own rule is tried first and only within SEARCH; the wider fallbacks below use
        // FAR.
        BlockPos at = nearest(level, tx, tz, SEARCH, (x, z) -> place(level, spot, x, z));
        // Underwater fallback: any seabed, however deep.
        if (at == null && spot.equals("underwater")) at = nearest(level, tx, tz, FAR, (x, z) -> bed(level, x, z, Integer.MAX_VALUE));
        // Underground fallback: a cave further out, else a chamber dug under dry ground.
        if (at == null && spot.equals("underground")) {
            at = nearest(level, tx, tz, FAR, (x, z) -> cave(level, x, z));
            if (at == null) {
                BlockPos ground = nearest(level, tx, tz, FAR, (x, z) -> dryGround(level, x, z));
                // dig builds a chamber under the first dry ground and returns the floor corner
                // where the chest goes.
                if (ground != null) at = dig(level, ground);
            }
        }
        // Reached by any spot whose searches all failed, including an unknown spot name, which
        // place always rejects.
        if (at == null) {
            // Last resort: any dry ground, with a block on top that hints at the spot.
            at = nearest(level, tx, tz, FAR, (x, z) -> dryGround(level, x, z));
            // Without dry ground, the chest goes at the target's ocean-floor heightmap height with
            // no further checks; no marker is set there.
            if (at == null) at = new BlockPos(tx, level.getHeight(Heightmap.Types.OCEAN_FLOOR, tx, tz), tz);
            else {
                // Markers are placed only in this last-resort branch; the other spot names get
                // none.
                BlockState marker = switch (spot) {
                    case "bush" -> Blocks.SWEET_BERRY_BUSH.defaultBlockState();
                    case "rock" -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
                    case "flowers" -> Blocks.POPPY.defaultBlockState();
                    case "mushroom" -> Blocks.BROWN_MUSHROOM.defaultBlockState();
                    default -> Blocks.AIR.defaultBlockState(); // no marker
                };
                // The marker is placed only if the block above is replaceable, so it never
                // overwrites a solid block.
                if (!marker.isAir() && level.getBlockState(at.above()).canBeReplaced()) {
                    // Flags 18 combine 2, send to clients, with 16, which skips neighbour shape
                    // updates.
                    level.setBlock(at.above(), marker, 18);
                }
            }
        }
        // A chest placed into water is waterlogged so the water around it stays.
        boolean wet = level.getFluidState(at).is(FluidTags.WATER);
        // The chest replaces whatever block the searches chose: ground, a log, sand, stone or a
        // water block. The facing is a random horizontal direction from rng.
        level.setBlock(at, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.Plane.HORIZONTAL.getRandomDirection(rng))
                .setValue(ChestBlock.WATERLOGGED, wet), 18);
        if (level.getBlockEntity(at) instanceof ChestBlockEntity box) {
            // Slot 13 of a 27-slot chest is row 1, column 4, the centre of the middle row.
            box.setItem(13, card(m)); // center slot
        }
        return at;
    }

    /** Where a chest for this spot may go in column (x,z), or null if the column does not fit it. */
    private static BlockPos place(ServerLevel level, String spot, int x, int z) {
        // The heightmap gives the first free Y above the top block, ignoring leaves; subtracting 1
        // gives that top block.
        BlockPos ground = new BlockPos(x, level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
        BlockState on = level.getBlockState(ground);
        BlockState plant = level.getBlockState(ground.above());
        // Both the top block and the one above must hold no fluid; the tree rule does its own
        // fluid check instead.
        boolean dry = level.getFluidState(ground).isEmpty() && level.getFluidState(ground.above()).isEmpty();
        // Each case either returns the block to turn into the chest or null. For most spots this
        // is the top block, with its plant left standing above it.
        return switch (spot) {
            // An azalea is itself the bush: hide under it; otherwise replace the ground under a bush plant.
            case "bush" -> !on.is(Blocks.AZALEA) && !on.is(Blocks.FLOWERING_AZALEA)
                    ? (dry && (plant.is(Blocks.SWEET_BERRY_BUSH) || plant.is(Blocks.BUSH) || plant.is(Blocks.FIREFLY_BUSH) || plant.is(Blocks.DEAD_BUSH))
                            && on.isSolid() ? ground : null)
                    : solidUnder(level, ground);
            // Small flowers, wildflowers and pink petals all count as flowers.
            case "flowers" -> dry && (plant.is(BlockTags.SMALL_FLOWERS) || plant.is(Blocks.WILDFLOWERS) || plant.is(Blocks.PINK_PETALS))
                    && on.isSolid() ? ground : null;
            case "mushroom" -> dry && (plant.is(Blocks.BROWN_MUSHROOM) || plant.is(Blocks.RED_MUSHROOM))
                    && on.isSolid() ? ground : null;
            // A tree column's top block must itself be a log, as with a leafless trunk or a tree
            // whose leaves the heightmap skipped.
            case "tree" -> {
                // Walk down the trunk; the lowest log becomes the chest if it stands on dirt.
                if (!on.is(BlockTags.LOGS)) yield null;
                // Walks down through consecutive logs, so the chest replaces the lowest log of
                // that run.
                BlockPos q = ground;
                while (level.getBlockState(q.below()).is(BlockTags.LOGS)) q = q.below();
                // The base log qualifies only if it stands on dirt and holds no fluid. A log
                // resting on another block, such as in a house wall, is rejected.
                yield level.getBlockState(q.below()).is(BlockTags.DIRT) && level.getFluidState(q).isEmpty() ? q : null;
            }
            // The chest goes one block below the sand or gravel, leaving it buried under the
            // surface.
            case "shore" -> dry && (on.is(BlockTags.SAND) || on.is(Blocks.GRAVEL)) && nearWater(level, ground)
                    ? ground.below() : null;
            // Also buried one block below the stone surface. The block under it is not checked, so
            // it may sit in any material.
            case "rock" -> dry && (on.is(BlockTags.BASE_STONE_OVERWORLD) || on.is(Blocks.COBBLESTONE) || on.is(Blocks.MOSSY_COBBLESTONE))
                    ? ground.below() : null;
            // Underwater uses the DIVE depth limit here; only the fallback lifts it.
            case "underwater" -> bed(level, x, z, DIVE);
            // A cave search per column, with the same 6 to 40 block depth range as the underground
            // fallback.
            case "underground" -> cave(level, x, z);
            default -> null;
        };
    }

    /** The top block of column (x,z) if it is solid, dry, holds no block entity and is not wood, slab, stair or wool. */
    private static BlockPos dryGround(ServerLevel level, int x, int z) {
        BlockPos p = new BlockPos(x, level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
        var s = level.getBlockState(p);
        // Block entities are never returned, so an existing container is never replaced by the
        // chest.
        return level.getFluidState(p).isEmpty() && level.getFluidState(p.above()).isEmpty()
                && s.isSolid() && !s.hasBlockEntity()
                && !(s.is(BlockTags.LOGS) || s.is(BlockTags.PLANKS) || s.is(BlockTags.SLABS)
                        || s.is(BlockTags.STAIRS) || s.is(BlockTags.WOOL))
                ? p : null;
    }

    /** The water-filled block on the sea bed at (x,z) if the water is 2 to {@code barred} blocks deep. */
    private static BlockPos bed(ServerLevel level, int x, int z, int barred) {
        // The topmost block of the column must be water; dry land and ice tops return null.
        int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        if (!level.getFluidState(new BlockPos(x, surface, z)).is(FluidTags.WATER)) return null;
        // The ocean floor heightmap gives the first position above the seabed, which should be the
        // lowest water block.
        BlockPos p = new BlockPos(x, level.getHeight(
                Heightmap.Types.OCEAN_FLOOR, x, z), z);
        // With the water top at y 62 and the floor position at y 55, depth is 62 − 55 + 1 = 8,
        // within DIVE's 12.
        int depth = surface - p.getY() + 1;
        // At least 2 blocks of water are needed, and a solid block must lie under the chosen spot.
        return depth >= 2 && depth <= barred && level.getFluidState(p).is(FluidTags.WATER)
                && level.getBlockState(p.below()).isSolid() ? p : null;
    }

    /** A dry two-high air gap on solid floor, searched from 6 to {@link #DEEPEST} blocks below the surface. */
    private static BlockPos cave(ServerLevel level, int x, int z) {
        // Depth is measured from the top non-leaf block of the column.
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scans downward from 6 below ground to 40 below, stopping 4 above the world's bottom. The
        // first gap found, the highest one, wins.
        for (int y = ground - 6; y >= Math.max(level.getMinY() + 4, ground - DEEPEST); y--) {
            // The mutable position is reset before each test, so the three checks read y, y+1 and
            // y−1 in turn.
            if (level.getBlockState(p.set(x, y, z)).isAir() && level.getFluidState(p).isEmpty()
                    && level.getBlockState(p.set(x, y + 1, z)).isAir()
                    && level.getBlockState(p.set(x, y - 1, z)).isSolid()) return new BlockPos(x, y, z);
        }
        return null;
    }

    /**
     * Digs a 3x3x3 chamber below the ground with a ladder shaft up to the surface,
     * and returns a corner of the chamber's floor for the chest.
     */
    private static BlockPos dig(ServerLevel level, BlockPos ground) {
        // floor holds the x and wall the z of the ground block.
        int floor = ground.getX(), wall = ground.getZ();
        // With ground at y 70, foot is 61: the chamber fills y 61 to 63 and the shaft runs y 64 to
        // 70.
        int foot = ground.getY() - 6 - 3; // the chamber's floor
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = foot; y <= foot + 2; y++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Flag 2 sends the change to clients without notifying neighbours, so sand or
                    // water beside the chamber is not updated by the digging.
                    level.setBlock(p.set(floor + dx, y, wall + dz), Blocks.CAVE_AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // The shaft also replaces the ground block itself with a ladder. A south-facing ladder
        // rests against the block to its north, which is the cobblestone set at z−1.
        for (int y = foot + 3; y <= ground.getY(); y++) { // ladder shaft with a cobblestone backing
            level.setBlock(p.set(floor, y, wall - 1), (y == ground.getY()
                    ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE).defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(p.set(floor, y, wall),
                    Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH), Block.UPDATE_CLIENTS);
        }
        // Only solid neighbours are swapped, so the mouth is ringed without filling any gaps; the
        // north side already got mossy cobblestone at the top of the backing.
        for (Direction d : new Direction[]{Direction.EAST, Direction.WEST, Direction.SOUTH}) { // mark the shaft's mouth
            if (level.getBlockState(ground.relative(d)).isSolid()) level.setBlock(ground.relative(d), Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // The chest goes in the floor's +x,+z corner rather than under the shaft's centre column.
        return new BlockPos(floor + 1, foot, wall + 1);
    }

    /** The block under {@code plant} if it is solid and dry. */
    private static BlockPos solidUnder(ServerLevel level, BlockPos plant) {
        // Used for azaleas, where the ground block is the bush itself, so the chest goes in the
        // block beneath it.
        BlockPos under = plant.below();
        return level.getBlockState(under).isSolid() && level.getFluidState(under).isEmpty()
                ? under : null;
    }

    /** Whether water lies beside or above the block. */
    private static boolean nearWater(ServerLevel level, BlockPos p) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (level.getFluidState(p.relative(d)).is(Fluids.WATER)) return true;
        }
        return level.getFluidState(p.above()).is(Fluids.WATER);
    }

    /** The card the errand names, or a random booster if no card matches. */
    private static ItemStack card(Mission m) {
        // Only the first target names the card; an empty target list makes getFirst throw.
        String name = m.objective().targets().getFirst();
        Optional<CardInfo> info = RenbefenData.findCard(name);
        if (info.isPresent()) return MTGBridge.buildCard(info.get());
        // An unknown card is logged and replaced by a random booster, so the errand still yields
        // something.
        RenbefenMod.LOGGER.warn("Errand {} hides {}, which no card pool or deck lists", m.key(), name);
        // A fresh unseeded Random means the booster choice is not tied to the errand's rng.
        var booster = RenbefenData.boosters().pick(new Random());
        return MTGBridge.makeBooster(booster);
    }

    /**
     * Called for every right-click and break by a player; only the chest at the exact recorded
     * cache position counts.
     */
    private static void found(ServerPlayer p, BlockPos pos) {
        var errand = out(p);
        if (errand.isEmpty()) return;
        var cache = Radiant.cache(errand.get().spec());
        // Position equality uses the packed long stored in onTick.
        if (cache.isEmpty() || cache.get() != pos.asLong()) return; // not this errand's cache
        if (p.level().getBlockEntity(pos) instanceof ChestBlockEntity box) {
            // Clearing the owner lets other players open or break this chest from now on.
            box.getPersistentData().remove(OWNER); // no longer reserved for its owner
        }
        // Adds one to the mission's progress and hands the new log to Missions.advance.
        Missions.advance(p, errand.get().mission(), Missions.log(p).add(errand.get().mission(), 1));
    }

    // True if the block is a cache hidden for another player; creative players are never blocked.
    private static boolean othersCache(ServerPlayer p, BlockPos pos) {
        // Creative players skip the ownership check entirely.
        if (p.isCreative()) return false;
        if (!(p.level().getBlockEntity(pos) instanceof ChestBlockEntity box)) return false;
        // A missing or cleared owner reads as "", which reserves the chest for no one.
        String owner = box.getPersistentData().getStringOr(OWNER, "");
        return !owner.isEmpty() && !owner.equals(p.getUUID().toString());
    }

    @SubscribeEvent
    static void onOpen(PlayerInteractEvent.RightClickBlock event) {
        // Only server players are checked; client-side events pass through untouched.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (othersCache(p, event.getPos())) {
            // Cancelling stops the chest from opening; the true flag shows the message above the
            // hotbar rather than in chat.
            event.setCanceled(true);
            p.sendSystemMessage(Component.translatable("renbefen.errand.not_yours").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // found filters out every block that is not this player's cache.
        found(p, event.getPos());
    }

    /** Smashing the lid open is still opening. */
    @SubscribeEvent
    static void onBreak(BreakBlockEvent event) {
        // Mirrors onOpen, so breaking a chest is treated the same way as opening it.
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        if (othersCache(p, event.getPos())) {
            event.setCanceled(true);
            p.sendSystemMessage(Component.translatable("renbefen.errand.not_yours").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Runs before the block is removed, so the chest's block entity still exists when the
        // owner tag is cleared.
        found(p, event.getPos());
    }
}
