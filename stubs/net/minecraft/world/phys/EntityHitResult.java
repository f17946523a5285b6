/* Plain stand-in for Minecraft's EntityHitResult: only the members this mod calls. */
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) { this.entity = entity; }

    @Override public Type getType() { return Type.ENTITY; }
    public Entity getEntity() { return entity; }
}
