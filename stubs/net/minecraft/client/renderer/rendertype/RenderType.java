/* Plain stand-in for Minecraft's RenderType: it keeps the kind of drawing and the texture it names. */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
