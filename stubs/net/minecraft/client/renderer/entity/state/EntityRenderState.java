/* Plain stand-in for Minecraft's EntityRenderState: the fields this mod reads directly, and the entity type whose renderer draws it. */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public float ageInTicks;
    public int lightCoords;
}
