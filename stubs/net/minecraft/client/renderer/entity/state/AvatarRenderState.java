/* Plain stand-in for Minecraft's AvatarRenderState (what a player model draws from): this mod extends it. */
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends LivingEntityRenderState {
}
