/* Plain stand-in for Minecraft's RenderTypes: only the render types this mod asks for. */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderTypes {
    public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture); }
    public static RenderType entityTranslucentEmissive(Identifier texture) { return new RenderType("entity_translucent_emissive", texture); }
    public static RenderType energySwirl(Identifier texture, float u, float v) { return new RenderType("energy_swirl", texture); }
}
