/*
 * Keeps the creature population up around players in New Phyrexia's hunter maze. A server tick
 * handler wakes every EVERY ticks, counts creature-category mobs near each qualifying player, and
 * calls stock for anyone below PLENTY. stock picks a random spot on a ring around the player,
 * finds standing room with floor, and spawns one weighted group from that spot's biome table. No
 * state is kept between ticks; every decision is made again from the world each time.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.world.PlaneGuard;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tops up creatures around players walking New Phyrexia's hunter maze sphere.
 *
 * <p>Every {@link #EVERY} ticks, for each non-spectator player in the maze with
 * fewer than {@link #PLENTY} creatures nearby, a group from the biome's own
 * creature spawn table is planted some distance off. Only the creature category
 * is used.
 */
@EventBusSubscriber(modid = "renbefen")
public final class MazeFauna {

  private MazeFauna() {}

  /** Ticks between checks. */
  static final int EVERY = 80;

  /** Creatures kept near each player before going quiet. */
  static final int PLENTY = 10;

  /** How far around the player's box we count creatures. */
  static final int NEAR = 48;

  /**
   * Horizontal distance range, in blocks, from the player to a candidate spot; stock draws
   * uniformly between them, so groups never land closer than 16 blocks.
   */
  static final int MIN_OUT = 16;
  static final int MAX_OUT = 40;

  @SubscribeEvent
  static void onTick(ServerTickEvent.Post event) {
    // Runs on server ticks 0, 80, 160 and so on; the other 79 of every 80 ticks return at once.
    if (event.getServer().getTickCount() % EVERY != 0) return;
    ServerLevel level = event.getServer().getLevel(PlaneGuard.NEW_PHYREXIA);
    // A server without the New Phyrexia level gets null here, and turning off the mob-spawning
    // game rule stops all stocking.
    if (level == null || !level.getGameRules().get(GameRules.SPAWN_MOBS)) return;
    var maze = PhyrexiaSpheres.Sphere.HUNTER_MAZE;

    for (ServerPlayer player : level.players()) {
      if (player.isSpectator()) continue;
      // The sphere is chosen from the player's Y alone, so only players inside the maze's height
      // band are served.
      if (PhyrexiaSpheres.sphereAt(player.getBlockY()) != maze) continue;
      // The box grows 48 blocks on every side, up and down too, so creatures above and below the
      // player are counted as well.
      AABB around = player.getBoundingBox().inflate(NEAR);
      int living =

          level.getEntitiesOfClass(
                  Mob.class, around, m -> m.getType().getCategory() == MobCategory.CREATURE)
              .size();
      // Any creature-category mob counts, whatever spawned it; with 10 or more nearby the player
      // is skipped this round.
      if (living >= PLENTY) continue;
      stock(level, player, maze);
    }
  }

  /** Try up to eight spots around the player and plant a group of the biome's creatures. */
  static void stock(ServerLevel level, ServerPlayer player, PhyrexiaSpheres.Sphere maze) {
    var random = level.getRandom();
    int floor = maze.bottom();
    // The search start is clamped to between the sphere's bottom and 95 blocks above it.
    int ceiling = floor + 96 - 1;

    for (int attempt = 0; attempt < 8; attempt++) {
      // Each attempt draws a fresh angle and distance; dist 16 at angle 0 puts the spot 16 blocks
      // toward +x of the player.
      double angle = random.nextDouble() * Math.PI * 2.0;
      double dist = MIN_OUT + random.nextDouble() * (MAX_OUT - MIN_OUT);
      int x = player.getBlockX() + (int) Math.round(Math.cos(angle) * dist);
      int z = player.getBlockZ() + (int) Math.round(Math.sin(angle) * dist);
      // Spots in chunks that are not loaded are skipped rather than loaded; x >> 4 and z >> 4 are
      // the chunk coordinates.
      if (!level.hasChunk(x >> 4, z >> 4)) continue;
      // Searching starts 8 blocks above the player so a spot on slightly higher ground can still
      // be found.
      int y = Math.clamp(player.getBlockY() + 8, floor, ceiling);
      BlockPos spot = floor(level, x, y, z, floor);
      if (spot == null) continue;

      Holder<Biome> biome = level.getBiome(spot);
      // Only a biome whose key path is new_phyrexia/ plus the sphere id qualifies, in any
      // namespace; a spot in any other biome uses up the attempt.
      if (!biome.unwrapKey().map(k -> k.identifier().getPath().equals("new_phyrexia/" + maze.id)).orElse(false))
        continue;
      var creatures =
          biome.value().getMobSettings().getMobs(MobCategory.CREATURE).unwrap().stream()
              .map(Weighted::value)
              .toList();
      Optional<MobSpawnSettings.SpawnerData> pick =
          biome.value().getMobSettings().getMobs(MobCategory.CREATURE).getRandom(random);
      // An empty creature table ends the whole call rather than trying another spot, since any
      // later spot would pass the same biome-path check.
      if (creatures.isEmpty() || pick.isEmpty()) return;
      MobSpawnSettings.SpawnerData data = pick.get();

      // Group size runs from minCount to maxCount inclusive: min 2, max 4 gives nextInt(3), so 2
      // to 4. Math.max keeps the bound at least 1, so with max below min the size is just
      // minCount.
      int count = data.minCount() + random.nextInt(Math.max(1, data.maxCount() - data.minCount() + 1));
      for (int i = 0; i < count; i++) {
        // Each member lands within 2 blocks of the spot in x and z, then floor rescans from 2
        // above down to 2 below that height for its own footing.
        BlockPos at = spot.offset(random.nextInt(5) - 2, 0, random.nextInt(5) - 2);
        BlockPos ground = floor(level, at.getX(), at.getY() + 2, at.getZ(), at.getY() - 3);
        if (ground == null) continue;
        if (!SpawnPlacements.checkSpawnRules(
            data.type(), level, EntitySpawnReason.NATURAL, ground, random)) continue;
        Entity mob = data.type().create(level, EntitySpawnReason.NATURAL);
        if (mob instanceof Mob animal) {
          animal.snapTo(
              ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5, random.nextFloat() * 360F, 0F);
          // A mob that would collide is dropped without being added to the level.
          if (!level.noCollision(animal)) continue;
          // finalizeSpawn runs before addFreshEntity so spawn-time setup is done before the mob
          // joins the world.
          animal.finalizeSpawn(
              level, level.getCurrentDifficultyAt(ground), EntitySpawnReason.NATURAL, null);
          level.addFreshEntity(animal);
        }
      }
      // One group per call: reaching here ends it even if every member was rejected; the remaining
      // attempts only serve spots that failed earlier checks.
      return;
    }
  }

  /** Drop to the first two-high air gap over a solid block, or null if there isn't one. */
  static BlockPos floor(ServerLevel level, int x, int y, int z, int lowest) {
    BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, y, z);
    // The loop stops while still above lowest, so the lowest height tested is lowest + 1, and a
    // start at or below lowest returns null at once.
    while (at.getY() > lowest) {
      if (level.getBlockState(at).isAir()
          && level.getBlockState(at.above()).isAir()
          && level.getBlockState(at.below()).isSolid()) return at.immutable();
      at.move(0, -1, 0);
    }
    return null;
  }
}
