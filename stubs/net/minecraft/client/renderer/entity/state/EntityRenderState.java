/* Plain stand-in for Minecraft's EntityRenderState: the fields this mod reads directly. */
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public float ageInTicks;
    public int lightCoords;
}
