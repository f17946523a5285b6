/*
 * Plain stand-in for Minecraft's EntityRenderDispatcher: only the members this mod calls. It keeps the renderer the host made for each
 * entity type from its registered provider; an entity's state is extracted, and a state drawn, through its type's renderer. The game's
 * own renderers are not rebuilt here: one of its entity types hands in its model under its type's id.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    /** The renderer of each entity type, made by the host from the provider registered for it. */
    public final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    private EntityRenderer<Entity, EntityRenderState> renderer(EntityType<?> type) {
        EntityRenderer<?, ?> renderer = renderers.get(type);
        return (EntityRenderer<Entity, EntityRenderState>) (renderer != null ? renderer : new GameEntityRenderer());
    }

    public EntityRenderState extractEntity(Entity entity, float partialTicks) {
        EntityRenderer<Entity, EntityRenderState> renderer = renderer(entity.getType());
        EntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, partialTicks);
        return state;
    }

    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
                       PoseStack pose, SubmitNodeCollector collector) {
        pose.pushPose();
        pose.translate((float) x, (float) y, (float) z);
        renderer(state.entityType).submit(state, pose, collector, camera);
        pose.popPose();
    }

    /** The game's renderer of one of its own entity types: it hands in the type's model, named by the type's id. */
    private static final class GameEntityRenderer extends EntityRenderer<Entity, EntityRenderState> {
        GameEntityRenderer() { super(new EntityRendererProvider.Context()); }

        @Override public EntityRenderState createRenderState() { return new EntityRenderState(); }

        @Override public void submit(EntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
            collector.submitCustomGeometry(pose, new RenderType("model", BuiltInRegistries.ENTITY_TYPE.getKey(state.entityType)), (p, buffer) -> {});
        }
    }
}
