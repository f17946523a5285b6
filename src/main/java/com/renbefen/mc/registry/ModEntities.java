/*
 * Registers the three entity types under "renbefen", all in MobCategory.MISC. Each type sets its
 * hitbox, how far clients track it and, for two of them, how often updates are sent.
 */
package com.renbefen.mc.registry;

import com.renbefen.mc.entity.CreatureAvatarEntity;
import com.renbefen.mc.entity.PlaymatEntity;
import com.renbefen.mc.entity.WanderingMage;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entity types. */
public final class ModEntities {
    private ModEntities() {
    }

    public static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("renbefen");

    /**
     * Hitbox 0.6 wide by 1.8 tall with eyes at 1.62, tracked by clients within 10 chunks. Unlike
     * the two types below it has no noSave, so it is written with the chunk.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WanderingMage>> WANDERING_MAGE =
            ENTITIES.registerEntityType("wandering_mage", WanderingMage::new,
                    MobCategory.MISC,
                    b -> b.sized(0.6f, 1.8f).eyeHeight(1.62f).clientTrackingRange(10));

    /** A playmat entity: flat, never saved, fire-immune. */
    public static final DeferredHolder<EntityType<?>, EntityType<PlaymatEntity>> PLAYMAT =
            ENTITIES.registerEntityType("playmat", PlaymatEntity::new,
                    MobCategory.MISC,
                    b -> b.sized(1.0f, 0.05f)
                            .clientTrackingRange(12).updateInterval(200).noSave().fireImmune());

    /** A creature's in-world body. */
    public static final DeferredHolder<EntityType<?>, EntityType<CreatureAvatarEntity>> CREATURE_AVATAR =
            ENTITIES.registerEntityType("creature_avatar", CreatureAvatarEntity::new,
                    MobCategory.MISC,
                    b -> b.sized(0.8f, 0.8f)
                            .clientTrackingRange(12).updateInterval(20).noSave().fireImmune());
}
