/*
 * Shows a playmat in the world as a display entity: it has no physics, no gravity, no sound, and
 * it cannot be damaged, targeted or pushed. Its look is held in six synched data slots. The server
 * sets them with configure, and the accessor methods read them back on either side. On the server,
 * tick checks once a second whether the mat still lies in some arena, using
 * DuelManager.inAnyArena, and discards it if not. No save data is written or read, so a mat
 * restored from disk carries the defaults from defineSynchedData.
 */
package com.renbefen.mc.entity;

import com.renbefen.mc.duel.DuelManager;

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

/** The playmat visual: an entity that ignores gravity, collision and damage, and removes itself once it is outside every duel arena. */
public class PlaymatEntity extends Entity {

    /**
     * Each accessor is a synched data slot, so a value set on the server through configure reaches
     * the clients tracking this entity.
     */
    private static final EntityDataAccessor<String> ART = SynchedEntityData.defineId(PlaymatEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> FOIL = SynchedEntityData.defineId(PlaymatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> MANA = SynchedEntityData.defineId(PlaymatEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> SIDE = SynchedEntityData.defineId(PlaymatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(PlaymatEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DEPTH = SynchedEntityData.defineId(PlaymatEntity.class, EntityDataSerializers.FLOAT);

    public PlaymatEntity(EntityType<?> type, Level level) {

        super(type, level);
        // With noPhysics the mat moves without block collision, so it can overlap the arena floor
        // or furniture.
        noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
        setSilent(true);
    }

    /**
     * Overwrites all six slots at once and checks none of them; a caller wanting to change one
     * value must pass the current values of the rest.
     */
    public void configure(String art, boolean foil, String mana, int side, float width, float depth) {

        entityData.set(ART, art);
        entityData.set(FOIL, foil);
        entityData.set(MANA, mana);
        entityData.set(SIDE, side);
        entityData.set(WIDTH, width);
        entityData.set(DEPTH, depth);
    }

    public String art() {

        return entityData.get(ART);
    }

    public boolean foil() {

        return entityData.get(FOIL);
    }

    public String mana() {

        return entityData.get(MANA);
    }

    public int side() {

        return entityData.get(SIDE);
    }

    public float width() {

        return entityData.get(WIDTH);
    }

    public float depth() {

        return entityData.get(DEPTH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {

        // The values a mat has until configure runs: no art or mana text, not foil, side 0 and a 1
        // by 1 size.
        builder.define(ART, "");
        builder.define(FOIL, false);
        builder.define(MANA, "");
        builder.define(SIDE, 0);
        builder.define(WIDTH, 1.0f);
        builder.define(DEPTH, 1.0f);
    }

    @Override
    public void tick() {

        super.tick();
        // Removal belongs to the server, so clients skip the check. At 20 ticks a second,
        // tickCount % 20 lets it through only once a second.
        if (level().isClientSide() || tickCount % 20 != 0) return;
        /* Once a second on the server: a mat outside every arena is left behind and goes. */
        if (!DuelManager.inAnyArena(this)) discard();
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {

        /* Nothing is saved. */
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {}

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {

        // Refusing every hit here, along with setInvulnerable, means no damage source can harm or
        // kill the mat.
        return false;
    }

    @Override
    public boolean isPickable() {

        // Not pickable, so the crosshair passes through the mat and players cannot hit or use it.
        return false;
    }

    @Override
    public boolean isPushable() {

        // Not pushable, so colliding entities cannot shove the mat out of place.
        return false;
    }
}
