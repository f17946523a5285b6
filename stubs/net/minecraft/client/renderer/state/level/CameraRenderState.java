/* Plain stand-in for Minecraft's CameraRenderState: the mod only hands it on. */
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
