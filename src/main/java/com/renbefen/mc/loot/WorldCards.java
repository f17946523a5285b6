/*
 * Grants card chances from world events: weather sampled on player ticks, lightning strikes,
 * hazard damage, wardens, breeding, taming and hive harvesting. Every source ends in roll, which
 * multiplies its chance by CardDropModifier's rate at the player's position and passes the pool to
 * WorkbenchCards.give. Hazards first go through hazard, which keeps a per-player, per-key
 * last-roll time in LAST to enforce a cooldown; wardens instead carry a marker in their own
 * persistent data.
 */
package com.renbefen.mc.loot;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Card chance-drops on existing Minecraft events:
 *   {@code storm} — rain (tick-sampled)
 *   {@code izzet} — thunderstorm (tick-sampled)
 *   {@code burn} — a lightning strike nearby
 *   {@code depths} — drowning
 *   {@code fury} — lava
 *   {@code kinetic} — a great fall
 *   {@code snow} — freezing
 *   {@code void} — fighting a warden (once per warden)
 *   {@code tokens} — animal breeding
 *   {@code companions} — taming
 *   {@code hive} — harvesting a full hive
 *
 * Every source goes through {@link #roll}, scaled by CardDropModifier's rate.
 */
@EventBusSubscriber(modid = "renbefen")
public final class WorldCards {

    private WorldCards() {}

  public static final float RAIN_CHANCE = 0.02F;        // weather: rain
  public static final float THUNDER_CHANCE = 0.04F;     // weather: thunder
  public static final float LIGHTNING_CHANCE = 0.15F;   // lightning strike nearby
  public static final float DROWN_CHANCE = 0.1F;        // drowning
  public static final float LAVA_CHANCE = 0.15F;        // lava
  public static final float FALL_CHANCE = 0.2F;         // a great fall
  public static final float FREEZE_CHANCE = 0.05F;      // frost
  public static final float WARDEN_CHANCE = 0.5F;       // warden fought; once per warden
  public static final float BREED_CHANCE = 0.05F;       // animal breeding
  public static final float TAME_CHANCE = 0.3F;         // tamed
  public static final float HONEY_CHANCE = 0.1F;        // collecting honey

    /** Per-hazard cooldown in game ticks (6000 = 5 minutes). */
    public static final long HAZARD_COOLDOWN = 6000L;

  /** Weather sample cadence in game ticks (1200 = 60s). */
  static final int WEATHER_EVERY = 1200;

    /** Minimum fall damage that counts as a great fall. */
    static final float GREAT_FALL = 10.0F;

    // LIGHTNING — radius around a strike within which players get a roll.
    static final double LIGHTNING_REACH = 16.0;

    /**
     * Shared roll for every card source: the chance times CardDropModifier's
     * rate at the player's position, then the card is given.
     */
    public static boolean roll(ServerPlayer sp, float chance, String pool) {
        // nextFloat lies in [0,1), so a scaled chance of 1 or more always hits and 0 or less never
        // does; true only means give was called, and the pool may still yield no card.
        if (sp.getRandom().nextFloat() >= chance * CardDropModifier.rate(sp.level(), sp.position())) return false;
        WorkbenchCards.give(sp, pool);
        return true;
    }

  /** Chance that at least one of {@code n} items, each rolled at {@code perItem}, hits. */
  public static float batch(float perItem, int n) {
      // Computed as one minus the chance that every item misses: 0.005 over 10 items gives 1 -
      // 0.995^10, about 0.049; an n of zero or below is clamped to 0, giving a chance of 0.
      return (float) (1.0 - Math.pow(1.0f - perItem, Math.max(0, n)));
  }

    /** Roll a hazard find, but only once per {@link #HAZARD_COOLDOWN} per hazard. */
    static void hazard(ServerPlayer sp, String key, float chance, String pool) {
        long now = sp.level().getGameTime();
        // Keys are hazard names such as lava, so each hazard has its own cooldown per player.
        java.util.Map<String, Long> last = LAST.computeIfAbsent(sp.getUUID(), k -> new java.util.concurrent.ConcurrentHashMap<>());
        Long then = last.get(key);
        // The time is stored before rolling, so a miss still starts the cooldown; a lava roll at
        // tick 10000 blocks further lava rolls until tick 16000, and a game time below the stored
        // one counts as expired.
        if ((then == null || now - then >= HAZARD_COOLDOWN) || now < then) {
            last.put(key, now);
            roll(sp, chance, pool);
        }
    }

    @SubscribeEvent static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // tickCount is the player's own counter, so each player is sampled once per 1200 of their
        // ticks, at different moments from other players; spectators never roll.
        if (sp.tickCount % WEATHER_EVERY != 0 || sp.isSpectator()) return;
        net.minecraft.world.level.Level level = sp.level();
        if (!level.isRainingAt(sp.blockPosition().above())) return;   // only under open sky
        // Thunder is tested first because a thundering level is also raining, so a thunderstorm
        // rolls izzet instead of storm.
        if (level.isThundering()) roll(sp, THUNDER_CHANCE, "izzet");
        else                      roll(sp, RAIN_CHANCE, "storm");
    }

    // LIGHTNING — a strike landing near players rolls a burn card for each of them.
    @SubscribeEvent static void onEntityJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
        // Bolts loaded with a chunk are skipped, so only newly spawned strikes count, and
        // client-side joins are ignored.
        if (!(e.getEntity() instanceof net.minecraft.world.entity.LightningBolt bolt) || e.getLevel().isClientSide() || e.loadedFromDisk()) return;
        for (net.minecraft.world.entity.player.Player p : e.getLevel().players()) {
            // Squared distances are compared, so within 16 blocks means a squared distance under
            // 256.
            if (p instanceof ServerPlayer sp && !sp.isSpectator() && sp.distanceToSqr(bolt) < LIGHTNING_REACH * LIGHTNING_REACH)   // sweep the bolt's reach
                hazard(sp, "lightning", LIGHTNING_CHANCE, "burn");      // every player near the strike, not just the struck
        }
    }

    // DAMAGE — drowning, lava, long falls, the cold and wardens.
    @SubscribeEvent static void onDamage(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post e) {
        net.minecraft.world.damagesource.DamageSource src = e.getSource();
        if (e.getEntity() instanceof ServerPlayer sp) {
          // Damage that leaves the player dead or dying gives no roll.
          if (sp.isDeadOrDying()) return;
          if      (src.is(net.minecraft.world.damagesource.DamageTypes.DROWN))      { hazard(sp, "drown", DROWN_CHANCE, "depths"); }
          else if (src.is(net.minecraft.world.damagesource.DamageTypes.LAVA))       { hazard(sp, "lava", LAVA_CHANCE, "fury"); }
          else if (src.is(net.minecraft.world.damagesource.DamageTypes.FALL) && e.getOriginalDamage() >= GREAT_FALL) { hazard(sp, "fall", FALL_CHANCE, "kinetic"); }
          else if (src.is(net.minecraft.world.damagesource.DamageTypes.FREEZE))     { hazard(sp, "freeze", FREEZE_CHANCE, "snow"); }
          else if (src.getEntity() instanceof net.minecraft.world.entity.monster.warden.Warden w) { warden(sp, w); }
        } else if (e.getEntity() instanceof net.minecraft.world.entity.monster.warden.Warden w
            && src.getEntity() instanceof ServerPlayer sp && !sp.isDeadOrDying()) {
            warden(sp, w);     // hurting a warden counts too
        }
    }

    // A warden yields at most one roll; the marker lives on the warden itself.
    private static final String WARDEN_ROLLED = "renbefen_card_rolled";
    private static void warden(ServerPlayer sp, net.minecraft.world.entity.monster.warden.Warden w) {
        net.minecraft.nbt.CompoundTag data = w.getPersistentData();
        // Reached both when a warden hurts a player and when a player hurts a warden; once marked,
        // every later hit returns here, whichever player it involves.
        if (data.getBooleanOr(WARDEN_ROLLED, false)) return;
        // The marker is set before rolling, so a missed roll still uses up the warden.
        data.putBoolean(WARDEN_ROLLED, true);     // persists on the entity, so a reload can't re-roll it
        roll(sp, WARDEN_CHANCE, "void");
    }

    @SubscribeEvent static void onBreed(net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent e) {
        // No roll happens without a player cause or a child.
        if (!(e.getCausedByPlayer() instanceof ServerPlayer sp) || e.getChild() == null) return;
        roll(sp, BREED_CHANCE, "tokens");
    }

    @SubscribeEvent static void onTame(net.neoforged.neoforge.event.entity.living.AnimalTameEvent e) {
        if (e.getTamer() instanceof ServerPlayer sp) roll(sp, TAME_CHANCE, "companions");
    }

    // HIVE — using shears or a glass bottle on a full hive.
    @SubscribeEvent
    static void onUseBlock(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || e.getLevel().isClientSide()) return;
        BlockPos pos = e.getPos();
        BlockState bs = e.getLevel().getBlockState(pos);
        // Honey level 5 is a full hive, the state in which shears or a bottle harvest it.
        if (bs.is(BlockTags.BEEHIVES) && bs.getValue(BeehiveBlock.HONEY_LEVEL) >= 5) {
            if ((e.getItemStack().is(Items.SHEARS) || e.getItemStack().is(Items.GLASS_BOTTLE))) { WorldCards.roll(sp, HONEY_CHANCE, "hive"); }
        }
    }

    // Last game time each hazard rolled, per player.
    private static final Map<UUID, Map<String, Long>> LAST = new ConcurrentHashMap<>();
}
