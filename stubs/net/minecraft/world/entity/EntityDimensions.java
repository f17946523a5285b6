/* Plain stand-in for Minecraft's EntityDimensions: only the members this mod calls. */
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight) {
    public EntityDimensions withEyeHeight(float eyeHeight) { return new EntityDimensions(width, height, eyeHeight); }
}
