/* Plain stand-in for Minecraft's AbstractTexture: the mod only hands textures to the texture manager and compares them. */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
