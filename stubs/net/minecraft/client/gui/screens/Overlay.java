/* Plain stand-in for Minecraft's Overlay (a loading overlay over the screen): the mod only checks whether one is up. */
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
