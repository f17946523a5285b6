/* Plain stand-in for Minecraft's EntityModel: the model type a living renderer draws; it draws nothing here. */
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<S extends EntityRenderState> {
}
