/* Plain stand-in for Minecraft's EntityRenderDispatcher: only the members this mod calls. No entity renderers are built here, so an entity's state is the plain base one. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public EntityRenderState extractEntity(Entity entity, float partialTicks) {
        EntityRenderState state = new EntityRenderState();
        state.ageInTicks = entity.tickCount + partialTicks;
        return state;
    }

    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
                       PoseStack pose, SubmitNodeCollector collector) {}
}
