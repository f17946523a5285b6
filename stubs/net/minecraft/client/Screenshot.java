/* Plain stand-in for Minecraft's Screenshot: only the members this mod calls. Nothing is rendered here, so nothing is grabbed. */
package net.minecraft.client;

public class Screenshot {
    public static void grab(Minecraft minecraft, boolean silent) {}
}
