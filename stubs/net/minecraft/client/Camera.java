/* Plain stand-in for Minecraft's Camera: only the members this mod calls. It keeps its position and its biome probe. */
package net.minecraft.client;

import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private final AttributeProbe probe = new AttributeProbe();
    private Vec3 position = new Vec3(0, 0, 0);

    public AttributeProbe attributeProbe() { return probe; }
    public Vec3 position() { return position; }
    /** Where the host puts the camera each frame: the player's eyes. */
    public void setPosition(Vec3 position) { this.position = position; }

    /** What the camera samples of the environment around it; the mod reads the biome blend directly. */
    public static class AttributeProbe {
        public final SpatialAttributeInterpolator biomeInterpolator = new SpatialAttributeInterpolator();
    }
}
