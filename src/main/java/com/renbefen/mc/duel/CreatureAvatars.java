package com.renbefen.mc.duel;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.creature.CreatureModels;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.entity.CreatureAvatarEntity;
import com.renbefen.mc.registry.ModEntities;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Creature cards shown on the table as mobs.
 *
 * <p>{@link CreatureModels} maps a card to candidate entity types; only those
 * whose providing mod is loaded and whose type is registered are used.
 *
 * <p>The avatar stands on top of the given support block. Facing: it looks
 * toward the reader while the card is untapped, and turns sideways when the
 * card is tapped.
 */
public final class CreatureAvatars {

    /** Entity tag put on every avatar. */
    public static final String TAG = "renbefen_avatar";

    private CreatureAvatars() {
    }

    /** Config switch for the whole feature. */
    static boolean enabled() {
        return RenbefenConfig.CREATURE_MODELS.get();
    }

    /**
     * Is this mapping spawnable <em>here</em>? Its providing mod, if any, must
     * be loaded and the entity type registered.
     */
    public static boolean usable(CreatureModels.Candidate c) {
        // A null mod means the candidate needs no other mod to be loaded.
        if (c.mod() != null && !ModList.get().isLoaded(c.mod())) {
            return false;
        }
        // A malformed entity id makes tryParse return null, so it is rejected rather than thrown.
        Identifier id = Identifier.tryParse(c.entity());
        return id != null && BuiltInRegistries.ENTITY_TYPE.getOptional(id).isPresent();
    }

    /** Usable models for this card, best first; empty when there are none. */
    static List<CreatureModels.Choice> choices(ItemStack card) {
        Optional<CardInfo> info = MTGBridge.cardInfo(card);
        return info.map(i -> RenbefenData.creatureModels().pickAll(i, CreatureAvatars::usable))
                .orElse(List.of());
    }

    /**
     * Spawns the avatar: the best model plus the first other vanilla model as
     * fallback. Null when modelling is off, the card has no usable model, or
     * spawning fails.
     */
    static UUID spawn(ServerLevel level, ItemStack card, BlockPos support, Direction readerFacing) {
        if (!enabled()) {
            return null;
        }
        try {
            List<CreatureModels.Choice> choices = choices(card);
            if (choices.isEmpty()) {
                return null;
            }
            CreatureModels.Choice best = choices.getFirst();
            // The fallback is the first vanilla entity that differs from the best one. It is ""
            // when the list has no such entity.
            String fallback = choices.stream()
                    .filter(c -> c.entity().startsWith("minecraft:") && !c.entity().equals(best.entity()))
                    .map(CreatureModels.Choice::entity)
                    .findFirst().orElse("");

            // create can return null; that just means there is no avatar.
            CreatureAvatarEntity e = ModEntities.CREATURE_AVATAR.get().create(level, EntitySpawnReason.COMMAND);
            if (e == null) {
                return null;
            }
            // Before add: the first sync must already carry the disguise.
            e.configure(best.entity(), fallback, (float) best.scale());
            e.addTag(TAG);
            // Adding 0.5 to x and z centres the avatar on the block; adding 1 to y stands it on
            // top of the support.
            e.snapTo(support.getX() + 0.5, support.getY() + 1, support.getZ() + 0.5,
                    readerFacing.toYRot(), 0);
            // When the level refuses the entity, null is returned so the caller tracks no UUID.
            return level.addFreshEntity(e) ? e.getUUID() : null;
        } catch (RuntimeException ex) {
            // Presentation only: whatever went wrong, the match does not care.
            RenbefenMod.LOGGER.debug("No creature avatar for {}: {}", card.getHoverName().getString(), ex.toString());
            return null;
        }
    }

    /** Turns the avatar sideways while tapped. */
    static void tap(ServerLevel level, UUID id, boolean tapped, Direction readerFacing) {
        // Null means the avatar is gone or not loaded; tapping is then a no-op.
        Entity e = level.getEntity(id);
        if (e == null) {
            return;
        }
        // The yaw is absolute, not added to the current one, so repeated calls never drift: tapped
        // is always reader yaw plus 90 degrees.
        e.setYRot(readerFacing.toYRot() + (tapped ? 90 : 0));
    }

    /** Removes the avatar, if it still exists. */
    static void discard(ServerLevel level, UUID id) {
        Entity e = level.getEntity(id);
        if (e != null) {
            e.discard();
        }
    }
}
