/* Plain stand-in for Minecraft's ModelPart: a baked model layer, handed from the renderer context to a model. */
package net.minecraft.client.model.geom;

public final class ModelPart {
}
