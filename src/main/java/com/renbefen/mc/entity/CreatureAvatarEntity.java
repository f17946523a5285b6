/*
 * Defines a display-only entity whose look is carried by three synced values (model, fallback,
 * scale), which get defaults in defineSynchedData, are set on the server through configure and
 * read on either side through the accessors. The constructor turns off physics, gravity, damage
 * and sound, and the overrides below refuse picking, pushing, collision, projectiles, attacks and
 * damage. Nothing is written to or read from save data, and shouldBeSaved keeps the entity out of
 * saves.
 */
package com.renbefen.mc.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A display-only entity showing a creature model, with a fallback and a scale synced to the
 * client. Never picked, pushed, collided with, or hurt.
 */
public class CreatureAvatarEntity extends Entity {
    /**
     * Each of these accessors must get a default in defineSynchedData, since entityData only holds
     * ids defined there.
     */
    private static final EntityDataAccessor<String> MODEL =
            SynchedEntityData.defineId(CreatureAvatarEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> FALLBACK =
            SynchedEntityData.defineId(CreatureAvatarEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(CreatureAvatarEntity.class, EntityDataSerializers.FLOAT);

    public CreatureAvatarEntity(EntityType<?> type, Level level) {
        super(type, level);
        // With noPhysics set, movement skips collision with blocks, so the avatar can sit anywhere
        // it is placed.
        this.noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
        setSilent(true);
    }

    /** Server-side summon: set what it wears before it first reaches the client. */
    public void configure(String model, String fallback, float scale) {
        entityData.set(MODEL, model);
        entityData.set(FALLBACK, fallback);
        entityData.set(SCALE, scale);
    }

    public String model() { return entityData.get(MODEL); }

    public String fallback() { return entityData.get(FALLBACK); }

    public float scale() { return entityData.get(SCALE); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Until configure runs, model and fallback stay empty strings and the scale stays 1.0.
        builder.define(MODEL, "");
        builder.define(FALLBACK, "");
        builder.define(SCALE, 1.0f);
    }

    /**
     * Both save hooks are left empty because the entity is never saved, so there is no state to
     * restore.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false reports that no damage was taken, whatever the source or amount.
        return false;
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith(Entity other) { return false; }
    @Override public boolean canBeHitByProjectile() { return false; }
    @Override public boolean isAttackable() { return false; }

    /** A summoned card must never come back from a reboot. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
