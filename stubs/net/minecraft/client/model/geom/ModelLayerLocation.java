/* Plain stand-in for Minecraft's ModelLayerLocation: the name of a model layer, as this mod hands it on. */
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {
}
