/* Plain stand-in for Minecraft's DeltaTracker (frame timing handed to GUI layers): the mod only receives it. */
package net.minecraft.client;

public interface DeltaTracker {
}
