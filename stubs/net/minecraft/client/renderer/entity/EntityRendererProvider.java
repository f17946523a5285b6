/* Plain stand-in for Minecraft's EntityRendererProvider (a renderer constructor): only the members this mod calls. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What the host hands a renderer as it is made; the mod passes it on to the base renderer. */
    class Context {
        public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(); }
    }
}
