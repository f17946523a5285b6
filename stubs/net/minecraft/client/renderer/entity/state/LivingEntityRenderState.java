/* Plain stand-in for Minecraft's LivingEntityRenderState: the fields this mod reads and writes directly. */
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float xRot, yRot;
    public boolean isUpsideDown;
}
