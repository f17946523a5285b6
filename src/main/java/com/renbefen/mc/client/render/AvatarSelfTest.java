package com.renbefen.mc.client.render;

import com.renbefen.mc.RenbefenMod;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * One-shot client smoke test for creature-avatar dummies. About 100 client ticks after a level and
 * a local player exist, it attempts {@link EntityType#create} and
 * {@link net.minecraft.client.renderer.entity.EntityRenderDispatcher#extractEntity} for a small
 * fixed list of entity types and logs the outcome of each. Everything is caught: the only effect
 * of this test is log lines. Runs once per client session.
 */
public final class AvatarSelfTest {
  /**
   * Ids from other mods are resolved at runtime. An unloaded mod's id is only logged.
   */
  private static final List<String> MODELS =
      List.of(
          "minecraft:zombie",
          "minecraft:cow",
          "minecraft:spider",
          "minecraft:iron_golem",
          "alexsmobs:grizzly_bear",
          "alexscaves:grottoceratops",
          "mutantmonsters:mutant_zombie");

  /**
   * Static, so the test runs at most once per client process. waited only counts ticks while a
   * level and player exist.
   */
  private static boolean done;
  private static int waited;

  private AvatarSelfTest() {}

  public static void init() {
    NeoForge.EVENT_BUS.addListener(AvatarSelfTest::tick);
  }

  private static void tick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    if (done || mc.level == null || mc.player == null) {
      return;
    }
    // At 20 client ticks a second this is about five seconds.
    if (++waited < 100) { // wait a while so everything is built/loaded
      return;
    }
    // Set before the loop so the test never repeats, whatever the loop does.
    done = true;
    for (String id : MODELS) {
      Identifier parsed = Identifier.tryParse(id);
      Optional<EntityType<?>> type =
          parsed == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(parsed);
      if (type.isEmpty()) {
        RenbefenMod.LOGGER.info("AvatarSelfTest {}: no such entity here (its mod isn't loaded)", id);
        continue;
      }
      try {
        Entity dummy = type.get().create(mc.level, EntitySpawnReason.LOAD);
        if (dummy == null) {
          RenbefenMod.LOGGER.warn("AvatarSelfTest {}: EntityType.create returned null", id);
          continue;
        }
        // A negative id, apart from real entity ids.
        dummy.setId(-2_000_000);
        dummy.setPos(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        // Without this, the position interpolated at partial tick 0 would start from the origin.
        dummy.setOldPosAndRot();
        EntityRenderState state =
            mc.getEntityRenderDispatcher().extractEntity(dummy, 0F);
        RenbefenMod.LOGGER.info(
            "AvatarSelfTest {}: ok ({} size {}x{}, light {})",
            id,
            state.getClass().getSimpleName(),
            dummy.getBbWidth(),
            dummy.getBbHeight(),
            state.lightCoords);
      } catch (Throwable t) {
        RenbefenMod.LOGGER.warn("AvatarSelfTest {}: FAILED", id, t);
      }
    }
  }
}
